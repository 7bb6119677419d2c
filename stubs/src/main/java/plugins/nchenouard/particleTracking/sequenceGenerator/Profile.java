package plugins.nchenouard.particleTracking.sequenceGenerator;

/**
 * Stand-in for the sequence generator's spot profile: a 2D Gaussian.
 */
public class Profile
{
	private final double peak;
	private final double sigmaX;
	private final double sigmaY;

	public Profile(double peak, double sigmaX, double sigmaY)
	{
		this.peak = peak;
		this.sigmaX = sigmaX;
		this.sigmaY = sigmaY;
	}

	/**
	 * The value at pixel (p[0], p[1]) of a spot centred on (p[2], p[3]).
	 */
	public double getValue(double[] p)
	{
		double dx = (p[0] - p[2]) / sigmaX;
		double dy = (p[1] - p[3]) / sigmaY;
		return peak * Math.exp(-(dx * dx + dy * dy) / 2);
	}
}
