package plugins.adufour.ezplug;

import icy.sequence.Sequence;

/**
 * Stand-in for the host's EzVarSequence.
 */
public class EzVarSequence extends EzVar<Sequence>
{
	public EzVarSequence(String name)
	{
		super(name, null);
	}
}
