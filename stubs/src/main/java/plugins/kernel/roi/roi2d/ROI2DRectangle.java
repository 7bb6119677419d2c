package plugins.kernel.roi.roi2d;

import icy.roi.ROI2D;

import java.awt.geom.Rectangle2D;

/**
 * Stand-in for the host's rectangle ROI.
 */
public class ROI2DRectangle extends ROI2D
{
	public ROI2DRectangle(Rectangle2D rectangle)
	{
		super((Rectangle2D) rectangle.clone());
	}
}
