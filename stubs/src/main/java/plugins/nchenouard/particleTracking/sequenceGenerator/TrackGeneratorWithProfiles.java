package plugins.nchenouard.particleTracking.sequenceGenerator;

import java.util.ArrayList;
import java.util.Random;

/**
 * Stand-in for the sequence generator's profile factory.
 */
public class TrackGeneratorWithProfiles
{
	/** Width (standard deviation, in pixels) of a plain spot. */
	static final double SIGMA = 1.5;

	/**
	 * n spot profiles with a peak drawn between minIntensity and maxIntensity; elongationX and
	 * elongationY widen a spot along x and y by up to that many pixels, 0 leaving it round.
	 */
	public static ArrayList<Profile> createCLSM05Profiles_2d(int n, double minIntensity, double maxIntensity, double elongationX, double elongationY)
	{
		Random random = new Random();
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		for (int i = 0; i < n; i++)
			profiles.add(new Profile(minIntensity + random.nextDouble() * (maxIntensity - minIntensity), SIGMA + random.nextDouble() * elongationX, SIGMA + random.nextDouble() * elongationY));
		return profiles;
	}
}
