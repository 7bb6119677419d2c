package plugins.adufour.ezplug;

/**
 * Stand-in for the host's EzVarInteger.
 */
public class EzVarInteger extends EzVar<Integer>
{
	public EzVarInteger(String name)
	{
		super(name, null);
	}
}
