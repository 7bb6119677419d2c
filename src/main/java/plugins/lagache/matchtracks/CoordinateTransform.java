/*
 * Interface for transforms that map coordinate arrays, returning or overwriting.
 */
package plugins.lagache.matchtracks;

import java.io.Serializable;

public interface CoordinateTransform extends Serializable {

	public double[] apply(double[] input);

	public void applyInPlace(double[] input);

	}
