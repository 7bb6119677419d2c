package plugins.adufour.vars.lang;

import icy.roi.ROI;

/**
 * Stand-in for the host's VarROIArray.
 */
public class VarROIArray extends Var<ROI[]>
{
	public VarROIArray(String name, ROI[] defaultValue)
	{
		super(name, defaultValue);
	}
}
