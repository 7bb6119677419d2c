package icy.type.point;

/**
 * Stand-in for the host's 5D point: its Z, T and C only.
 */
public class Point5D
{
	private double z;
	private double t;
	private double c;

	public Point5D(double z, double t, double c)
	{
		this.z = z;
		this.t = t;
		this.c = c;
	}

	public double getZ()
	{
		return z;
	}

	public void setZ(double z)
	{
		this.z = z;
	}

	public double getT()
	{
		return t;
	}

	public void setT(double t)
	{
		this.t = t;
	}

	public double getC()
	{
		return c;
	}

	public void setC(double c)
	{
		this.c = c;
	}
}
