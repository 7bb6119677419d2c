package icy.roi;

import java.util.List;

/**
 * Stand-in for the host's ROI utilities.
 */
public class ROIUtil
{
	/** The union of all the ROIs, or null when there are none. */
	public static ROI getUnion(List<? extends ROI> rois)
	{
		ROI union = null;
		for (ROI roi : rois)
			union = roi.getUnion(union);
		return union;
	}
}
