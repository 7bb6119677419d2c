package plugins.adufour.blocks.lang;

import plugins.adufour.blocks.util.VarList;

/**
 * Stand-in for the host's Protocols block: declares its inputs and outputs, then runs.
 */
public interface Block extends Runnable
{
	public void declareInput(VarList inputMap);

	public void declareOutput(VarList outputMap);
}
