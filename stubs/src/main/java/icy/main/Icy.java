package icy.main;

import icy.swimmingPool.SwimmingPool;

/**
 * Stand-in for the Icy host: only its main interface's swimming pool.
 */
public class Icy
{
	public static class MainInterface
	{
		private final SwimmingPool swimmingPool = new SwimmingPool();

		public SwimmingPool getSwimmingPool()
		{
			return swimmingPool;
		}
	}

	private static final MainInterface mainInterface = new MainInterface();

	public static MainInterface getMainInterface()
	{
		return mainInterface;
	}
}
