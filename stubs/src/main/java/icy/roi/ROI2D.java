package icy.roi;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Stand-in for the host's 2D region of interest.
 */
public abstract class ROI2D extends ROI
{
	protected ROI2D(Shape shape)
	{
		super(shape);
	}

	public Rectangle2D getBounds2D()
	{
		return shape.getBounds2D();
	}

	public Point2D getPosition2D()
	{
		return new Point2D.Double(getBounds2D().getX(), getBounds2D().getY());
	}

	public void setZ(int z)
	{
		this.z = z;
	}

	public void setT(int t)
	{
		this.t = t;
	}

	/**
	 * The pixels whose centre lies in the shape, row by row over its integer bounds.
	 */
	public BooleanMask2D getBooleanMask(boolean inclusive)
	{
		Rectangle bounds = shape.getBounds();
		boolean[] mask = new boolean[bounds.width * bounds.height];
		for (int j = 0; j < bounds.height; j++)
			for (int i = 0; i < bounds.width; i++)
				mask[j * bounds.width + i] = shape.contains(bounds.x + i + 0.5, bounds.y + j + 0.5);
		return new BooleanMask2D(bounds, mask);
	}
}
