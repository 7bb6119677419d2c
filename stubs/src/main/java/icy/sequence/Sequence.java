package icy.sequence;

import icy.image.IcyBufferedImage;

import java.awt.Rectangle;
import java.util.ArrayList;

/**
 * Stand-in for the host's sequence: images by time and Z, its sizes read from them.
 */
public class Sequence
{
	private final String name;
	private final ArrayList<ArrayList<IcyBufferedImage>> images = new ArrayList<ArrayList<IcyBufferedImage>>();

	public Sequence(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Unlike Icy's Sequence, this stub fires no sequence change event to listeners when an image
	 * is set.
	 */
	public void setImage(int t, int z, IcyBufferedImage image)
	{
		while (images.size() <= t)
			images.add(new ArrayList<IcyBufferedImage>());
		ArrayList<IcyBufferedImage> stack = images.get(t);
		while (stack.size() <= z)
			stack.add(null);
		stack.set(z, image);
	}

	public IcyBufferedImage getImage(int t, int z)
	{
		return t < images.size() && z < images.get(t).size() ? images.get(t).get(z) : null;
	}

	public int getSizeT()
	{
		return images.size();
	}

	public int getSizeZ()
	{
		return images.isEmpty() ? 0 : images.get(0).size();
	}

	public int getSizeX()
	{
		return getSizeT() == 0 ? 0 : getImage(0, 0).getWidth();
	}

	public int getSizeY()
	{
		return getSizeT() == 0 ? 0 : getImage(0, 0).getHeight();
	}

	public Rectangle getBounds2D()
	{
		return new Rectangle(0, 0, getSizeX(), getSizeY());
	}
}
