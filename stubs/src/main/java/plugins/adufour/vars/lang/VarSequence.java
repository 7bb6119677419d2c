package plugins.adufour.vars.lang;

import icy.sequence.Sequence;

/**
 * Stand-in for the host's VarSequence.
 */
public class VarSequence extends Var<Sequence>
{
	public VarSequence(String name, Sequence defaultValue)
	{
		super(name, defaultValue);
	}
}
