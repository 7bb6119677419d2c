package plugins.fab.trackmanager;

import icy.sequence.Sequence;

import java.util.ArrayList;

/**
 * Stand-in for the track manager's group of tracks.
 */
public class TrackGroup
{
	private String description;
	private final ArrayList<TrackSegment> trackSegmentList = new ArrayList<TrackSegment>();

	/**
	 * This stub ignores the sequence argument, whereas the track manager's TrackGroup keeps it as
	 * the group's sequence.
	 */
	public TrackGroup(Sequence sequence)
	{
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public ArrayList<TrackSegment> getTrackSegmentList()
	{
		return trackSegmentList;
	}

	public void addTrackSegment(TrackSegment trackSegment)
	{
		trackSegmentList.add(trackSegment);
	}
}
