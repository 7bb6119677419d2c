package plugins.adufour.vars.lang;

/**
 * Stand-in for the host's VarBoolean.
 */
public class VarBoolean extends Var<Boolean>
{
	public VarBoolean(String name, boolean defaultValue)
	{
		super(name, defaultValue);
	}
}
