package icy.roi;

import icy.type.point.Point5D;
import icy.type.rectangle.Rectangle5D;

import java.awt.Shape;
import java.awt.geom.Area;

/**
 * Stand-in for the host's region of interest: a plane shape placed at a Z, a T and a C, where -1
 * means every one.
 */
public abstract class ROI
{
	protected Shape shape;
	protected double z = -1;
	protected double t = -1;
	protected double c = -1;

	protected ROI(Shape shape)
	{
		this.shape = shape;
	}

	public boolean contains(double x, double y, double z, double t, double c)
	{
		return at(this.z, z) && at(this.t, t) && at(this.c, c) && shape.contains(x, y);
	}

	private static boolean at(double own, double asked)
	{
		return own == -1 || own == asked;
	}

	public Point5D getPosition5D()
	{
		return new Point5D(z, t, c);
	}

	public void setPosition5D(Point5D position)
	{
		z = position.getZ();
		t = position.getT();
		c = position.getC();
	}

	public Rectangle5D getBounds5D()
	{
		return new Rectangle5D(shape.getBounds2D(), z, t, c);
	}

	public Rectangle5D computeBounds5D()
	{
		return getBounds5D();
	}

	/**
	 * Gives a plain ROI2D, unlike Icy, whose copy keeps the ROI's class.
	 */
	public ROI getCopy()
	{
		return getUnion(null);
	}

	/**
	 * Both shapes together; a Z, T or C that the two don't share becomes -1. A null roi gives a copy.
	 */
	public ROI getUnion(ROI roi)
	{
		Area area = new Area(shape);
		if (roi != null)
			area.add(new Area(roi.shape));
		ROI union = new ROI2D(area)
		{
		};
		union.z = roi == null || roi.z == z ? z : -1;
		union.t = roi == null || roi.t == t ? t : -1;
		union.c = roi == null || roi.c == c ? c : -1;
		return union;
	}
}
