package plugins.nchenouard.spot;

/**
 * Stand-in for the spot plugin's detected spot.
 */
public class Spot
{
	public Point3D mass_center;

	public Spot(double x, double y, double z)
	{
		mass_center = new Point3D(x, y, z);
	}
}
