/*
 * Checks the linking pipeline on small inputs. EMC2Block runs on TestData.segments with two frame
 * shifts and both motion settings, and the EMC2 plugin is run up to the pool. LAPJV is compared
 * with a brute-force minimum on random sparse matrices. The cost matrix creator's time, distance
 * and percentile rules are checked, and so are the landmarks and the identity case of the
 * thin-plate spline.
 */
package plugins.lagache.matchtracks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import icy.swimmingPool.SwimmingObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import plugins.adufour.blocks.util.VarList;
import plugins.adufour.ezplug.EzPlug;
import plugins.adufour.ezplug.EzVar;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.nchenouard.spot.Detection;

public class EMC2BlockTest
{
	/**
	 * Finds a segment by the exact coordinates of its first detection, and gives null if none
	 * matches. A linked track keeps its earlier part's first detection, so this locates the merged
	 * track.
	 */
	static TrackSegment startingAt(TrackGroup group, double x, double y)
	{
		for (TrackSegment ts : group.getTrackSegmentList())
			if (ts.getFirstDetection().getX() == x && ts.getFirstDetection().getY() == y)
				return ts;
		return null;
	}

	@Test
	public void blockLinksSegmentsAcrossGaps()
	{
		// A shift of 5 moves every frame later, which checks that linking does not rely on frames
		// starting at 0.
		for (int shift : new int[] { 0, 5 })
		{
			for (boolean nomotion : new boolean[] { false, true })
			{
				EMC2Block block = new EMC2Block();
				VarList in = new VarList();
				VarList out = new VarList();
				block.declareInput(in);
				block.declareOutput(out);
				TestData.set(in, "Tracks (input)", TestData.segments(shift));
				TestData.set(in, "No motion correction for global linking", nomotion);
				block.run();
				TrackGroup linked = (TrackGroup) out.get("Tracks (output)").getValue();
				String c = "shift " + shift + ", no motion " + nomotion;
				// segments builds seven pieces. Linking 0 to 1 and 5 to 6 leaves five; pieces 3
				// and 4 stay apart.
				assertEquals(c, 5, linked.getTrackSegmentList().size());

				// the gap is filled with the end carried on, moved with the others unless no motion
				TrackSegment a = startingAt(linked, 10, 20);
				// 8 detections (frames 0 to 7), 3 filled frames (8 to 10) and 9 detections (11 to
				// 19) make 20.
				assertEquals(c, 20, a.getDetectionList().size());
				for (int t = 8; t <= 10; t++)
					assertEquals(c, nomotion ? 24 : 10 + 2 * t, a.getDetectionAtTime(t + shift).getX(), 1e-6);
				// Frame 11 is the later piece's own first detection, x = 10 + 22.
				assertEquals(c, 32, a.getDetectionAtTime(11 + shift).getX(), 1e-6);

				// a segment that is only the first frame
				TrackSegment d = startingAt(linked, 60, 80);
				assertEquals(c, 20, d.getDetectionList().size());
				// Piece 5 is one detection at x = 60 and frame 0, and piece 6 starts at frame 3.
				// Frame 2 is filled with 60 + 2 * 2 = 64 when moved, or 60 when not. The count is
				// 1 + 2 filled + 17 = 20.
				assertEquals(c, nomotion ? 60 : 64, d.getDetectionAtTime(2 + shift).getX(), 1e-6);

				// 30 px apart: left as they are
				assertEquals(c, 6, startingAt(linked, 30, 100).getDetectionList().size());
				assertEquals(c, 11, startingAt(linked, 48, 130).getDetectionList().size());
			}
		}
	}

	@Test
	public void mainPluginSendsTheLinkedTracksToThePool() throws Exception
	{
		final EMC2 plugin = new EMC2();
		plugin.run(new EzPlug.User()
		{
			public void set(List<EzVar<?>> components)
			{
				// The callback fills the track input before the plugin executes.
				plugin.tracks.setValue(new SwimmingObject(TestData.segments(0)));
			}
		});
		List<SwimmingObject> pool = TestData.pool();
		// The last pool object is taken to be the one this run sent.
		TrackGroup linked = (TrackGroup) pool.get(pool.size() - 1).getObject();
		assertEquals("linked tracks", linked.getDescription());
		assertEquals(5, linked.getTrackSegmentList().size());
	}

	@Test
	public void lapjvFindsTheLeastTotalCost()
	{
		Random random = new Random(1);
		for (int trial = 0; trial < 200; trial++)
		{
			// Sizes of 1 to 6 keep the brute force to at most 6! = 720 assignments.
			int n = 1 + random.nextInt(6);
			// a random permutation's entries are always there, so that an assignment exists
			List<Integer> perm = new ArrayList<Integer>();
			for (int i = 0; i < n; i++)
				perm.add(i);
			java.util.Collections.shuffle(perm, random);
			double[][] dense = new double[n][n];
			ArrayList<Double> cc = new ArrayList<Double>();
			ArrayList<Integer> kk = new ArrayList<Integer>();
			int[] number = new int[n];
			for (int i = 0; i < n; i++)
			{
				for (int j = 0; j < n; j++)
				{
					// NaN marks an entry absent from the sparse matrix.
					dense[i][j] = Double.NaN;
					// Besides the permutation's entries, each cell is present with a chance of
					// 0.4, holding an integer cost from 0 to 19.
					if (perm.get(i) == j || random.nextDouble() < 0.4)
					{
						dense[i][j] = random.nextInt(20);
						cc.add(dense[i][j]);
						kk.add(j);
						number[i]++;
					}
				}
			}
			double[] ccA = new double[cc.size()];
			int[] kkA = new int[cc.size()];
			for (int k = 0; k < ccA.length; k++)
			{
				ccA[k] = cc.get(k);
				kkA[k] = kk.get(k);
			}
			LAPJV solver = new LAPJV(new SparseCostMatrix(ccA, kkA, number, n));
			solver.process();
			int[] result = solver.getResult();
			double total = 0;
			boolean[] used = new boolean[n];
			for (int i = 0; i < n; i++)
			{
				// Each row must get a column that no other row has and that is present in the
				// matrix.
				assertTrue(!used[result[i]] && !Double.isNaN(dense[i][result[i]]));
				used[result[i]] = true;
				total += dense[i][result[i]];
			}
			// On failure the message prints the dense matrix.
			assertEquals(Arrays.deepToString(dense), best(dense, 0, new boolean[n]), total, 1e-9);
		}
	}

	/**
	 * Exhaustive minimum: tries each unused present column for this row and recurses. A row with
	 * no usable column gives positive infinity.
	 */
	static double best(double[][] dense, int row, boolean[] used)
	{
		if (row == dense.length)
			return 0;
		double best = Double.POSITIVE_INFINITY;
		for (int j = 0; j < dense.length; j++)
		{
			if (!used[j] && !Double.isNaN(dense[row][j]))
			{
				used[j] = true;
				best = Math.min(best, dense[row][j] + best(dense, row + 1, used));
				used[j] = false;
			}
		}
		return best;
	}

	@Test
	public void creatorKeepsLinksForwardInTimeWithinWindowAndThreshold()
	{
		// Rows are track, frame, x, y. The source sits at the origin and ends at frame 2. Of the
		// targets, only tracks 1 (gap 2, 3 px) and 2 (gap 4, 5 px) pass. Track 3 has gap 0, track
		// 4 has gap 18 against a window of 10, and track 5 is 50 px away against a threshold of
		// 10.
		TrackGroup group = TestData.group(new double[] { 0, 0, 0, 0 }, new double[] { 0, 2, 0, 0 }, // source, ends at 2
				new double[] { 1, 4, 3, 0 }, // starts at 4, 3 px away
				new double[] { 2, 6, 0, 5 }, // starts at 6, 5 px away
				new double[] { 3, 2, 1, 0 }, // starts when the source ends
				new double[] { 4, 20, 0, 0 }, // past the time window
				new double[] { 5, 5, 50, 0 }); // too far
		ArrayList<TrackSegment> all = group.getTrackSegmentList();
		ArrayList<HashMap<TrackSegment, double[]>> forward = EMC2Block.forward_end_computation(0, 20, all, true);
		ArrayList<HashMap<TrackSegment, double[]>> backward = EMC2Block.backward_start_computation(0, 20, all, true);
		// The sources are only the first segment, while the targets are all of them, itself
		// included; its own gap is -2, so it is dropped.
		SparseLinkingCostMatrixCreator creator = new SparseLinkingCostMatrixCreator(new ArrayList<TrackSegment>(all.subList(0, 1)), all, backward, forward, 10, 10, 1.05, 0.9, 0, 20);
		creator.process();
		assertEquals(all.subList(0, 1), creator.getSourceList());
		// Columns follow the order in which targets are first linked.
		assertEquals(all.subList(1, 3), creator.getTargetList());
		SparseCostMatrix m = creator.getResult();
		assertEquals(1, m.getNRows());
		// The expected costs are the straight distances, 3 and 5.
		assertEquals(3, m.get(0, 0, -1), 1e-9);
		assertEquals(5, m.get(0, 1, -1), 1e-9);
		// 1.05 times the 0.9 percentile of the costs 3 and 5
		assertEquals(5.25, creator.getAlternativeCostForSource(all.get(0)), 1e-9);
		assertEquals(5.25, creator.getAlternativeCostForTarget(all.get(1)), 1e-9);
	}

	@Test
	public void thinPlateSplineMapsLandmarksOntoTargets()
	{
		// The four corners stay fixed while the centre landmark moves from (5, 5) to (6, 5).
		double[][] src = { { 0, 10, 0, 10, 5 }, { 0, 0, 10, 10, 5 } };
		double[][] tgt = { { 0, 10, 0, 10, 6 }, { 0, 0, 10, 10, 5 } };
		ThinPlateR2LogRSplineKernelTransform tps = new ThinPlateR2LogRSplineKernelTransform(2, src, tgt);
		tps.solve();
		// Each source landmark must land on its target within 1e-6.
		for (int i = 0; i < 5; i++)
			assertArrayEquals(new double[] { tgt[0][i], tgt[1][i] }, tps.apply(new double[] { src[0][i], src[1][i] }), 1e-6);
		// between the moved centre and a fixed corner: moved less than the centre
		double[] between = tps.apply(new double[] { 2.5, 2.5 });
		assertTrue(between[0] > 2.5 && between[0] < 3.5);

		double[] p = { 3, 4 };
		// Built without landmarks and never solved, the transform leaves the point unchanged.
		new ThinPlateR2LogRSplineKernelTransform(2).applyInPlace(p);
		assertArrayEquals(new double[] { 3, 4 }, p, 0);

		// two landmarks: the shift they share
		tps = new ThinPlateR2LogRSplineKernelTransform(2, new double[][] { { 0, 10 }, { 0, 0 } }, new double[][] { { 1, 11 }, { 1, 1 } });
		tps.solve();
		assertArrayEquals(new double[] { 6, 1 }, tps.apply(new double[] { 5, 0 }), 1e-6);
	}
}
