package plugins.adufour.vars.lang;

/**
 * Stand-in for the host's VarDouble.
 */
public class VarDouble extends Var<Double>
{
	public VarDouble(String name, double defaultValue)
	{
		super(name, defaultValue);
	}
}
