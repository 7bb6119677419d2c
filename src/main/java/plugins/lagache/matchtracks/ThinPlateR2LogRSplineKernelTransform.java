package plugins.lagache.matchtracks;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Thin-plate spline with the kernel r^2 log r: an affine part plus a sum of kernels centred on
 * the source landmarks, mapping each source landmark onto its target. Landmarks are stored as
 * [dimension][landmark]. With no landmarks it is the identity. The system is solved in the
 * least-squares sense, so that one or two landmarks, or landmarks on one line, still give a
 * smooth mapping.
 */
public class ThinPlateR2LogRSplineKernelTransform implements CoordinateTransform
{
	private static final long serialVersionUID = 1L;

	private final int ndims;
	private final double[][] srcPts;
	private final double[][] tgtPts;

	/** mean of the source landmarks, around which the affine part is written */
	private double[] centre;
	/** kernel weights, [dimension][landmark] */
	private double[][] w;
	/** affine part, [dimension][constant then one coefficient per dimension] */
	private double[][] a;

	public ThinPlateR2LogRSplineKernelTransform(int ndims)
	{
		this(ndims, new double[ndims][0], new double[ndims][0]);
	}

	public ThinPlateR2LogRSplineKernelTransform(int ndims, double[][] srcPts, double[][] tgtPts)
	{
		this.ndims = ndims;
		this.srcPts = srcPts;
		this.tgtPts = tgtPts;
	}

	public void solve()
	{
		// ndims must be at least 1, since the landmark count is read from the first dimension.
		int n = srcPts[0].length;
		// w stays null, so applyInPlace leaves points unchanged.
		if (n == 0)
			return;
		centre = new double[ndims];
		for (int d = 0; d < ndims; d++)
		{
			for (int i = 0; i < n; i++)
				centre[d] += srcPts[d][i] / n;
		}
		// [K P; P' 0] [w; a] = [displacements; 0]
		int m = n + 1 + ndims;
		// Unknowns are n kernel weights, one constant and one coefficient per dimension. Five 2D
		// landmarks give an 8 by 8 system.
		RealMatrix L = new Array2DRowRealMatrix(m, m);
		RealMatrix b = new Array2DRowRealMatrix(m, ndims);
		for (int i = 0; i < n; i++)
		{
			// The diagonal is 0, the kernel's value at distance 0.
			for (int j = 0; j < n; j++)
				L.setEntry(i, j, kernel(srcPts, i, point(srcPts, j)));
			L.setEntry(i, n, 1);
			L.setEntry(n, i, 1);
			for (int d = 0; d < ndims; d++)
			{
				// The affine columns use coordinates relative to centre, so applyInPlace must
				// subtract the same centre.
				L.setEntry(i, n + 1 + d, srcPts[d][i] - centre[d]);
				L.setEntry(n + 1 + d, i, srcPts[d][i] - centre[d]);
				// The right side is the displacement rather than the target, so the result is
				// added to the input point.
				b.setEntry(i, d, tgtPts[d][i] - srcPts[d][i]);
			}
		}
		// The SVD solver's least-squares solution still gives weights where L is singular.
		RealMatrix x = new SingularValueDecomposition(L).getSolver().solve(b);
		w = new double[ndims][n];
		a = new double[ndims][ndims + 1];
		for (int d = 0; d < ndims; d++)
		{
			for (int i = 0; i < n; i++)
				w[d][i] = x.getEntry(i, d);
			// Row n of x is the constant, and rows n + 1 onward are the coefficients, matching the
			// columns of L.
			for (int k = 0; k <= ndims; k++)
				a[d][k] = x.getEntry(n + k, d);
		}
	}

	@Override
	public double[] apply(double[] input)
	{
		// Works on a copy, so the caller's array is left unchanged.
		double[] output = input.clone();
		applyInPlace(output);
		return output;
	}

	@Override
	public void applyInPlace(double[] input)
	{
		if (w == null)
			return;
		double[] displacement = new double[ndims];
		for (int d = 0; d < ndims; d++)
		{
			displacement[d] = a[d][0];
			// Centred as in solve.
			for (int k = 0; k < ndims; k++)
				displacement[d] += a[d][k + 1] * (input[k] - centre[k]);
		}
		for (int i = 0; i < srcPts[0].length; i++)
		{
			double u = kernel(srcPts, i, input);
			for (int d = 0; d < ndims; d++)
				displacement[d] += w[d][i] * u;
		}
		for (int d = 0; d < ndims; d++)
			input[d] += displacement[d];
	}

	private double[] point(double[][] pts, int i)
	{
		double[] p = new double[ndims];
		for (int d = 0; d < ndims; d++)
			p[d] = pts[d][i];
		return p;
	}

	/** r^2 log r, r being the distance from landmark i to p */
	private double kernel(double[][] pts, int i, double[] p)
	{
		double r2 = 0;
		for (int d = 0; d < ndims; d++)
			r2 += (pts[d][i] - p[d]) * (pts[d][i] - p[d]);
		// 0.5 r2 ln r2 equals r^2 ln r without a square root. For example r = 2 gives 0.5 * 4 * ln
		// 4 = 4 ln 2. Distance 0 returns the limit 0 instead of 0 times minus infinity.
		return r2 == 0 ? 0 : 0.5 * r2 * Math.log(r2);
	}
}
