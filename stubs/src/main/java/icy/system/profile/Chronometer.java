package icy.system.profile;

/**
 * Stand-in for the host's chronometer: prints the time since it was made.
 */
public class Chronometer
{
	private final String name;
	private final long start = System.nanoTime();

	public Chronometer(String name)
	{
		this.name = name;
	}

	public void displayInSeconds()
	{
		System.out.println(name + ": " + (System.nanoTime() - start) / 1e9 + " s");
	}
}
