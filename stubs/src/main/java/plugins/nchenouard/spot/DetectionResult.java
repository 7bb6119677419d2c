package plugins.nchenouard.spot;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Stand-in for the spot plugin's detection result: spots by time.
 */
public class DetectionResult
{
	private final TreeMap<Integer, ArrayList<Spot>> spots = new TreeMap<Integer, ArrayList<Spot>>();

	public void addDetection(int t, Spot spot)
	{
		if (!spots.containsKey(t))
			spots.put(t, new ArrayList<Spot>());
		spots.get(t).add(spot);
	}

	public ArrayList<Spot> getDetectionsAtT(int t)
	{
		return spots.containsKey(t) ? spots.get(t) : new ArrayList<Spot>();
	}
}
