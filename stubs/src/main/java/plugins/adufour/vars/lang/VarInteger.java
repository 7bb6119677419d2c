package plugins.adufour.vars.lang;

/**
 * Stand-in for the host's VarInteger.
 */
public class VarInteger extends Var<Integer>
{
	public VarInteger(String name, int defaultValue)
	{
		super(name, defaultValue);
	}
}
