package plugins.adufour.ezplug;

/**
 * Stand-in for the host's EzVarBoolean.
 */
public class EzVarBoolean extends EzVar<Boolean>
{
	public EzVarBoolean(String name, boolean value)
	{
		super(name, value);
	}
}
