package icy.image;

import icy.type.DataType;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the host's image: one array of doubles per channel, stored row by row.
 */
public class IcyBufferedImage extends BufferedImage
{
	private final double[][] data;

	/**
	 * Ignores dataType and always holds doubles, unlike Icy.
	 */
	public IcyBufferedImage(int width, int height, int numChannel, DataType dataType)
	{
		super(width, height, TYPE_BYTE_GRAY);
		data = new double[numChannel][width * height];
	}

	public void setDataXYAsDouble(int c, double[] values)
	{
		System.arraycopy(values, 0, data[c], 0, data[c].length);
	}

	public double[] getDataXYAsDouble(int c)
	{
		return data[c];
	}

	/** Nothing listens to the image here. */
	public void dataChanged()
	{
	}
}
