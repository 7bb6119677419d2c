package plugins.adufour.ezplug;

import icy.swimmingPool.SwimmingObject;

/**
 * Stand-in for the host's EzVarSwimmingObject: its value is the swimming object chosen, holding
 * a T.
 */
public class EzVarSwimmingObject<T> extends EzVar<SwimmingObject>
{
	public EzVarSwimmingObject(String name)
	{
		super(name, null);
	}
}
