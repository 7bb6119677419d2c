package plugins.adufour.ezplug;

/**
 * Stand-in for the host's EzVarDouble; the bounds and step only shape its spinner.
 */
public class EzVarDouble extends EzVar<Double>
{
	public EzVarDouble(String name, double value, double min, double max, double step)
	{
		super(name, value);
	}
}
