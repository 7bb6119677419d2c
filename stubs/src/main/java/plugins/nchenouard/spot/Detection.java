package plugins.nchenouard.spot;

/**
 * Stand-in for the spot plugin's detection: a position at a time, of a type.
 */
public class Detection
{
	private final double x;
	private final double y;
	private final int t;
	private int detectionType;

	public Detection(double x, double y, double z, int t)
	{
		this.x = x;
		this.y = y;
		this.t = t;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public int getT()
	{
		return t;
	}

	public void setDetectionType(int detectionType)
	{
		this.detectionType = detectionType;
	}
}
