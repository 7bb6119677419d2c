package icy.swimmingPool;

/**
 * Stand-in for the host's swimming object: an object shared between plugins.
 */
public class SwimmingObject
{
	private final Object object;

	public SwimmingObject(Object object)
	{
		this.object = object;
	}

	public Object getObject()
	{
		return object;
	}
}
