package plugins.nchenouard.spot;

/**
 * Stand-in for the spot plugin's 3D point.
 */
public class Point3D
{
	public double x;
	public double y;
	public double z;

	public Point3D(double x, double y)
	{
		this(x, y, 0);
	}

	public Point3D(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
