package flanagan.math;

import org.apache.commons.math3.distribution.PoissonDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well19937c;

/**
 * Stand-in for the flanagan library's random numbers, drawn with commons-math.
 */
public class PsRandom
{
	private final RandomGenerator random = new Well19937c();

	public double nextGaussian(double mean, double sd)
	{
		return mean + sd * random.nextGaussian();
	}

	/** A Poisson count of that mean; 0 for a mean of 0 or less. */
	public double nextPoissonian(double mean)
	{
		if (mean <= 0)
			return 0;
		return new PoissonDistribution(random, mean, PoissonDistribution.DEFAULT_EPSILON, PoissonDistribution.DEFAULT_MAX_ITERATIONS).sample();
	}
}
