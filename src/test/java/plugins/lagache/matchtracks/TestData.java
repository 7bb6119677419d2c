package plugins.lagache.matchtracks;

import icy.image.IcyBufferedImage;
import icy.main.Icy;
import icy.sequence.Sequence;
import icy.swimmingPool.SwimmingObject;
import icy.type.DataType;

import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.SwingUtilities;

import plugins.adufour.blocks.util.VarList;
import plugins.adufour.vars.lang.Var;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.nchenouard.spot.Detection;

/**
 * Inputs as the host example builds them.
 */
class TestData
{
	/** rows of track, t, x, y, each track in time order */
	static TrackGroup group(double[]... rows)
	{
		// Insertion order keeps the segments in order of their first row, which the tests index
		// by.
		LinkedHashMap<Integer, TrackSegment> tracks = new LinkedHashMap<Integer, TrackSegment>();
		for (double[] r : rows)
		{
			if (!tracks.containsKey((int) r[0]))
				tracks.put((int) r[0], new TrackSegment());
			// Rows give x, y and the frame. The third coordinate is 0.
			tracks.get((int) r[0]).addDetection(new Detection(r[2], r[3], 0, (int) r[1]));
		}
		TrackGroup group = new TrackGroup(null);
		for (TrackSegment ts : tracks.values())
			group.addTrackSegment(ts);
		return group;
	}

	static Sequence sequence(int w, int h, int t)
	{
		// The name, such as "64x64x10", is the prefix of the exported group descriptions.
		Sequence sequence = new Sequence(w + "x" + h + "x" + t);
		for (int i = 0; i < t; i++)
			sequence.setImage(i, 0, new IcyBufferedImage(w, h, 1, DataType.DOUBLE));
		return sequence;
	}

	/** What the swimming pool holds once the Swing queue has run. */
	static List<SwimmingObject> pool() throws Exception
	{
		// invokeAndWait of an empty task returns only after everything queued before it has run.
		// It must not be called from the Swing thread.
		SwingUtilities.invokeAndWait(new Runnable()
		{
			public void run()
			{
			}
		});
		return Icy.getMainInterface().getSwimmingPool().getObjects();
	}

	/**
	 * Unchecked: the value must match the type of the Var behind that id.
	 */
	@SuppressWarnings("unchecked")
	static void set(VarList inputs, String id, Object value)
	{
		((Var<Object>) inputs.get(id)).setValue(value);
	}

	/**
	 * Segments of objects drifting by 2 px a frame from shift on: one cut by a gap of three frames
	 * (8 to 10), one whole, one cut and moved 30 px away, and one whose first part is its single
	 * detection at the first frame.
	 */
	static TrackGroup segments(int shift)
	{
		java.util.ArrayList<double[]> rows = new java.util.ArrayList<double[]>();
		for (int t = 0; t < 20; t++)
		{
			// Segment 0 ends at frame 7. Segment 1 starts at frame 11, 1 px lower.
			if (t <= 7)
				rows.add(new double[] { 0, t + shift, 10 + 2 * t, 20 });
			if (t >= 11)
				rows.add(new double[] { 1, t + shift, 10 + 2 * t, 21 });
			rows.add(new double[] { 2, t + shift, 10 + 2 * t, 50 });
			// Segments 3 and 4 are 30 px apart in y, with a gap of frames 6 to 8.
			if (t <= 5)
				rows.add(new double[] { 3, t + shift, 30 + 2 * t, 100 });
			if (t >= 9)
				rows.add(new double[] { 4, t + shift, 30 + 2 * t, 130 });
			// Segment 5 is a single detection. Segment 6 starts at frame 3, 1 px lower.
			if (t == 0)
				rows.add(new double[] { 5, t + shift, 60, 80 });
			if (t >= 3)
				rows.add(new double[] { 6, t + shift, 60 + 2 * t, 81 });
		}
		return group(rows.toArray(new double[0][]));
	}
}
