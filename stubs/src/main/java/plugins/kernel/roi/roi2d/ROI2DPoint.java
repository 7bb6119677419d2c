package plugins.kernel.roi.roi2d;

import icy.roi.ROI2D;

import java.awt.geom.Rectangle2D;

/**
 * Stand-in for the host's point ROI: its bounds start at the point and have no size.
 */
public class ROI2DPoint extends ROI2D
{
	public ROI2DPoint(double x, double y)
	{
		super(new Rectangle2D.Double(x, y, 0, 0));
	}
}
