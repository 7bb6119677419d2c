package plugins.fab.trackmanager;

import java.util.ArrayList;

import plugins.nchenouard.spot.Detection;

/**
 * Stand-in for the track manager's track: its detections in time order, and an id unique to it.
 */
public class TrackSegment
{
	private static int nextId = 0;

	private final ArrayList<Detection> detectionList;
	private int id = nextId++;

	public TrackSegment()
	{
		this(new ArrayList<Detection>());
	}

	public TrackSegment(ArrayList<Detection> detectionList)
	{
		this.detectionList = detectionList;
	}

	public ArrayList<Detection> getDetectionList()
	{
		return detectionList;
	}

	/** The detection at time t, or null. */
	public Detection getDetectionAtTime(int t)
	{
		for (Detection d : detectionList)
			if (d.getT() == t)
				return d;
		return null;
	}

	public Detection getFirstDetection()
	{
		return detectionList.isEmpty() ? null : detectionList.get(0);
	}

	public Detection getLastDetection()
	{
		return detectionList.isEmpty() ? null : detectionList.get(detectionList.size() - 1);
	}

	public void addDetection(Detection detection)
	{
		detectionList.add(detection);
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}
}
