package icy.roi;

import java.awt.Rectangle;

/**
 * Stand-in for the host's 2D boolean mask: one flag per pixel of the bounds, row by row.
 */
public class BooleanMask2D
{
	public Rectangle bounds;
	public boolean[] mask;

	public BooleanMask2D(Rectangle bounds, boolean[] mask)
	{
		this.bounds = bounds;
		this.mask = mask;
	}
}
