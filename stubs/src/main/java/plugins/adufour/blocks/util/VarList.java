package plugins.adufour.blocks.util;

import java.util.LinkedHashMap;

import plugins.adufour.vars.lang.Var;

/**
 * Stand-in for the host's list of a block's variables, by id.
 */
public class VarList extends LinkedHashMap<String, Var<?>>
{
	public void add(String id, Var<?> variable)
	{
		put(id, variable);
	}
}
