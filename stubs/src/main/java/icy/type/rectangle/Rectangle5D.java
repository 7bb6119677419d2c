package icy.type.rectangle;

import java.awt.geom.Rectangle2D;

/**
 * Stand-in for the host's 5D rectangle: plane bounds, and a Z, T or C of -1 meaning infinite.
 */
public class Rectangle5D
{
	private final Rectangle2D bounds;
	private final double z;
	private final double t;
	private final double c;

	public Rectangle5D(Rectangle2D bounds, double z, double t, double c)
	{
		this.bounds = bounds;
		this.z = z;
		this.t = t;
		this.c = c;
	}

	public double getMinX()
	{
		return bounds.getMinX();
	}

	public double getMinY()
	{
		return bounds.getMinY();
	}

	public double getSizeX()
	{
		return bounds.getWidth();
	}

	public double getSizeY()
	{
		return bounds.getHeight();
	}

	public boolean isInfiniteZ()
	{
		return z == -1;
	}

	public boolean isInfiniteT()
	{
		return t == -1;
	}

	public boolean isInfiniteC()
	{
		return c == -1;
	}
}
