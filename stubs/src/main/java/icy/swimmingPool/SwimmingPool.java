package icy.swimmingPool;

import java.util.ArrayList;

/**
 * Stand-in for the host's swimming pool: keeps what is added, in order.
 */
public class SwimmingPool
{
	private final ArrayList<SwimmingObject> objects = new ArrayList<SwimmingObject>();

	public synchronized void add(SwimmingObject object)
	{
		objects.add(object);
	}

	public synchronized ArrayList<SwimmingObject> getObjects()
	{
		return new ArrayList<SwimmingObject>(objects);
	}
}
