/*
 * Tests the TracksComparison plugin and TracksComparisonBlock on fixed data built in the instance
 * initializer. The plugin checks cover the match counts, the groups it exports to the pool and the
 * stop on a null sequence. The block checks cover its six output groups and two workbooks. The
 * helpers checked are the mass centre of an ROI and the search for the reference track nearest a
 * test track.
 */
package plugins.lagache.matchtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import icy.roi.ROI2D;
import icy.sequence.Sequence;
import icy.swimmingPool.SwimmingObject;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

import plugins.adufour.blocks.util.VarList;
import plugins.adufour.ezplug.EzPlug;
import plugins.adufour.ezplug.EzVar;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.kernel.roi.roi2d.ROI2DPoint;
import plugins.kernel.roi.roi2d.ROI2DRectangle;
import plugins.nchenouard.spot.Detection;
import plugins.nchenouard.spot.DetectionResult;
import plugins.nchenouard.spot.Spot;

public class TracksComparisonTest
{
	/**
	 * Reference tracks 0, 1 and 2; test track 0 follows reference 0, test tracks 1 and 2 share
	 * reference 1, test track 3 follows spots of no reference track.
	 */
	final ArrayList<double[]> ref = new ArrayList<double[]>();
	/**
	 * Rows are track, frame, x, y.
	 */
	final ArrayList<double[]> test = new ArrayList<double[]>();
	final DetectionResult detections = new DetectionResult();
	{
		for (int t = 0; t < 10; t++)
		{
			// Each frame adds one detection per track, and one spot at each track's position.
			ref.add(new double[] { 0, t, 10 + t, 10 });
			ref.add(new double[] { 1, t, 30, 10 + 2 * t });
			ref.add(new double[] { 2, t, 50, 50 });
			test.add(new double[] { 0, t, 10.5 + t, 10 });
			// Test track 0 runs 0.5 px from reference 0 in x. Test tracks 1 (frames 0 to 4) and 2
			// (frames 5 to 9) split reference 1 with a 0.5 px offset in y. Test track 3 stays on
			// the spot at (50, 10), which no reference track follows; reference 2, at (50, 50),
			// has a spot but no test track.
			test.add(new double[] { t < 5 ? 1 : 2, t, 30, 10.5 + 2 * t });
			test.add(new double[] { 3, t, 50, 10 });
			detections.addDetection(t, new Spot(10 + t, 10, 0));
			detections.addDetection(t, new Spot(30, 10 + 2 * t, 0));
			detections.addDetection(t, new Spot(50, 50, 0));
			detections.addDetection(t, new Spot(50, 10, 0));
		}
	}

	/**
	 * The export flag decides whether the plugin posts its groups to the pool.
	 */
	TracksComparison runPlugin(final Sequence sequence, final boolean export) throws Exception
	{
		final TracksComparison plugin = new TracksComparison();
		plugin.run(new EzPlug.User()
		{
			public void set(List<EzVar<?>> components)
			{
				plugin.sequence.setValue(sequence);
				plugin.tracks_ref.setValue(new SwimmingObject(TestData.group(ref.toArray(new double[0][]))));
				plugin.tracks_test.setValue(new SwimmingObject(TestData.group(test.toArray(new double[0][]))));
				plugin.detections.setValue(new SwimmingObject(detections));
				plugin.export.setValue(export);
			}
		});
		return plugin;
	}

	@Test
	public void pluginCountsMatchesAndExportsTheGroups() throws Exception
	{
		int before = TestData.pool().size();
		TracksComparison plugin = runPlugin(TestData.sequence(64, 64, 10), false);
		// Expected: reference 2 unmatched, reference 0 matched, reference 1 matched many times,
		// test 3 unmatched, and tests 1 and 2 counted as many-matched.
		assertEquals(1, (int) plugin.nb_no_match.getValue());
		assertEquals(1, (int) plugin.nb_match.getValue());
		assertEquals(1, (int) plugin.nb_many_match.getValue());
		assertEquals(1, (int) plugin.nb_test_no_match.getValue());
		assertEquals(2, (int) plugin.nb_test_many_match.getValue());
		// Without export, the pool gains nothing.
		assertEquals(before, TestData.pool().size());

		runPlugin(TestData.sequence(64, 64, 10), true);
		List<SwimmingObject> added = TestData.pool();
		// Only objects added since this test began are checked.
		added = added.subList(before, added.size());
		// Each description is the sequence name, "64x64x10", then "-" and the group name, in this
		// order.
		String[] names = { "ref-unmatched", "test-unmatched", "ref-matched", "test-matched", "ref-many-matched", "test-many-matched" };
		int[] sizes = { 1, 1, 1, 1, 1, 2 };
		assertEquals(6, added.size());
		for (int i = 0; i < 6; i++)
		{
			assertEquals("64x64x10-" + names[i], ((TrackGroup) added.get(i).getObject()).getDescription());
			assertEquals(sizes[i], ((TrackGroup) added.get(i).getObject()).getTrackSegmentList().size());
		}
	}

	@Test
	public void pluginStopsWithoutASequence() throws Exception
	{
		int before = TestData.pool().size();
		// With a null sequence the count stays null and nothing is posted, even with export on.
		assertNull(runPlugin(null, true).nb_match.getValue());
		assertEquals(before, TestData.pool().size());
	}

	@Test
	public void blockOutputsGroupsAndWorkbooks()
	{
		TracksComparisonBlock block = new TracksComparisonBlock();
		VarList in = new VarList();
		VarList out = new VarList();
		block.declareInput(in);
		block.declareOutput(out);
		TrackGroup refGroup = TestData.group(ref.toArray(new double[0][]));
		TestData.set(in, "Sequence", TestData.sequence(64, 64, 10));
		TestData.set(in, "Reference tracks", refGroup);
		TestData.set(in, "Test tracks", TestData.group(test.toArray(new double[0][])));
		TestData.set(in, "Detections", detections);
		block.run();

		String[] outputs = { "Reference tracks (match)", "Reference tracks (no match)", "Reference tracks (multiple match)", "Test tracks (match)", "Test tracks (no match)", "Test tracks (multiple match)" };
		int[] sizes = { 1, 1, 1, 1, 1, 2 };
		for (int i = 0; i < 6; i++)
			assertEquals(sizes[i], ((TrackGroup) out.get(outputs[i]).getValue()).getTrackSegmentList().size());
		Sheet summary = ((Workbook) out.get("Workbook").getValue()).getSheet("Results");
		// A header row and one data row, whose six cells hold the group sizes in output order.
		assertEquals(1, summary.getLastRowNum());
		for (int c = 0; c < 6; c++)
			assertEquals(sizes[c], summary.getRow(1).getCell(c).getNumericCellValue(), 0);
		// per reference track: id, length, most detections shared with one test track
		Sheet details = ((Workbook) out.get("Workbook (details)").getValue()).getSheet("Results");
		// A header and one row per reference track. The shared counts are 10 for reference 0 (all
		// with test 0), 5 for reference 1 (with either half) and 0 for reference 2.
		assertEquals(3, details.getLastRowNum());
		double[] shared = { 10, 5, 0 };
		for (int r = 0; r < 3; r++)
		{
			assertEquals(refGroup.getTrackSegmentList().get(r).getId(), details.getRow(r + 1).getCell(0).getNumericCellValue(), 0);
			assertEquals(10, details.getRow(r + 1).getCell(1).getNumericCellValue(), 0);
			assertEquals(shared[r], details.getRow(r + 1).getCell(2).getNumericCellValue(), 0);
		}
	}

	@Test
	public void helpers()
	{
		ROI2D rectangle = new ROI2DRectangle(new Rectangle2D.Double(5, 3, 2, 1));
		// The expected (5.5, 3) is the mean of (5, 3) and (6, 3), not the rectangle's geometric
		// centre (6, 3.5).
		assertEquals(new Point2D.Double(5.5, 3), TracksComparisonBlock.getMassCenter2D(rectangle));
		assertEquals(new Point2D.Double(7, 8), TracksComparisonBlock.getMassCenter2D(new ROI2DPoint(7, 8)));

		// the reference track nearest to most of the test track's detections
		TrackGroup refs = TestData.group(ref.toArray(new double[0][]));
		HashMap<TrackSegment, ArrayList<Detection>> map = new HashMap<TrackSegment, ArrayList<Detection>>();
		for (TrackSegment ts : refs.getTrackSegmentList())
			map.put(ts, new ArrayList<Detection>());
		// At frames 0 and 2 the detections lie 1 px from reference 1; at frame 1 it lies 2 px from
		// reference 0. Two of the three detections favour reference 1.
		TrackSegment tst = TestData.group(new double[] { 0, 0, 31, 10 }, new double[] { 0, 1, 11, 12 }, new double[] { 0, 2, 31, 14 }).getTrackSegmentList().get(0);
		assertSame(refs.getTrackSegmentList().get(1), TracksComparison.search_for_closest_ref_track(tst, map));
		assertSame(refs.getTrackSegmentList().get(1), TracksComparisonBlock.search_for_closest_ref_track(tst, map));
		// A track whose only detection is at frame 50, where no reference track has detections,
		// gives null.
		assertNull(TracksComparison.search_for_closest_ref_track(TestData.group(new double[] { 0, 50, 0, 0 }).getTrackSegmentList().get(0), map));
	}
}
