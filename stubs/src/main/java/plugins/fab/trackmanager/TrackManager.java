package plugins.fab.trackmanager;

import icy.sequence.Sequence;

/**
 * Stand-in for the track manager window, which is not rebuilt: it only says what it would show.
 */
public class TrackManager
{
	public void setDisplaySequence(Sequence sequence)
	{
		System.out.println("Track manager shows " + sequence.getName());
	}
}
