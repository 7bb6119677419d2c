package plugins.nchenouard.particleTracking.sequenceGenerator;

import plugins.nchenouard.spot.Point3D;

/**
 * Stand-in for the sequence generator's spot: a profile at a position.
 */
public class ProfileSpot
{
	public Profile profile;
	public Point3D mass_center;

	public ProfileSpot(Profile profile, Point3D mass_center)
	{
		this.profile = profile;
		this.mass_center = mass_center;
	}
}
