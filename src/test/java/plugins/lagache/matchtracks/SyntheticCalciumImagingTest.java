/*
 * Tests the SyntheticCalciumImaging block. run fills defaults of an empty 64 x 64 sequence with 10
 * frames, five neurons and an empty mask array, then applies each test's overrides. The checks
 * cover the rendered sequence, the simulated tracks under constant, still, confined and
 * measured-track motion, the mask chosen for a frame, and the activation and intensity rules.
 */
package plugins.lagache.matchtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import icy.roi.ROI;
import icy.sequence.Sequence;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import plugins.adufour.blocks.util.VarList;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.kernel.roi.roi2d.ROI2DRectangle;
import plugins.nchenouard.spot.Detection;

public class SyntheticCalciumImagingTest
{
	/**
	 * inputs alternate an input name and its value. They are set after the defaults, so they
	 * override them.
	 */
	static VarList run(Object... inputs)
	{
		SyntheticCalciumImaging block = new SyntheticCalciumImaging();
		VarList in = new VarList();
		VarList out = new VarList();
		block.declareInput(in);
		block.declareOutput(out);
		TestData.set(in, "Original sequence (dimensions)", TestData.sequence(64, 64, 10));
		TestData.set(in, "Number of neurons", 5);
		// With an empty ROI array, maskOfFrameZero shows that the mask is the whole frame.
		TestData.set(in, "Hydra mask over time", new ROI[0]);
		for (int i = 0; i < inputs.length; i += 2)
			TestData.set(in, (String) inputs[i], inputs[i + 1]);
		block.run();
		return out;
	}

	static TrackGroup tracks(VarList out)
	{
		return (TrackGroup) out.get("Simulated tracks").getValue();
	}

	@Test
	public void blockRendersSpotsWhereItsTracksMove()
	{
		// A velocity of 1 and no noise make each track step 1 px in x per frame, and leave the
		// pixels lit only by spots.
		VarList out = run("Constant velocity motion", true, "Velocity (px/s)", 1.0, "Std Gaussian Noise", 0.0, "Poisson Noise", 0.0);
		Sequence sequence = (Sequence) out.get("Synthetic Hydra Sequence").getValue();
		assertEquals(64, sequence.getSizeX());
		assertEquals(10, sequence.getSizeT());
		// one track a neuron, and one more for each that wraps around
		int starts = 0;
		// Tracks starting at frame 0 count the neurons; tracks starting later are their
		// continuations.
		for (TrackSegment ts : tracks(out).getTrackSegmentList())
		{
			starts += ts.getFirstDetection().getT() == 0 ? 1 : 0;
			double brightest = 0;
			for (Detection d : ts.getDetectionList())
			{
				// Each detection after the first must be 1 px right of the detection in the frame
				// before.
				if (d != ts.getFirstDetection())
					assertEquals(1, d.getX() - ts.getDetectionAtTime(d.getT() - 1).getX(), 1e-9);
				// Only detections inside the 64 px width are read, at index x + 64 * y of the
				// frame's row-major data.
				if (d.getX() < 64)
					brightest = Math.max(brightest, sequence.getImage(d.getT(), 0).getDataXYAsDouble(0)[(int) d.getX() + 64 * (int) d.getY()]);
			}
			// every group fires at frame 0, so each neuron lights up in the frames after it
			if (ts.getDetectionList().size() > 5)
				assertTrue(brightest > 20);
		}
		assertEquals(5, starts);
	}

	@Test
	public void withoutMaskOrMotionNeuronsStayStill()
	{
		// A null mask and no motion flags should leave five tracks, each still for all 10 frames.
		TrackGroup group = tracks(run("Hydra mask over time", null));
		assertEquals(5, group.getTrackSegmentList().size());
		for (TrackSegment ts : group.getTrackSegmentList())
		{
			assertEquals(10, ts.getDetectionList().size());
			assertEquals(ts.getFirstDetection().getX(), ts.getLastDetection().getX(), 0);
			assertEquals(ts.getFirstDetection().getY(), ts.getLastDetection().getY(), 0);
		}
	}

	@Test
	public void confinedNeuronsStayNearTheirStart()
	{
		// Every detection must stay within 3 * 2 = 6 px of its track's start.
		for (TrackSegment ts : tracks(run("Confined motion", true)).getTrackSegmentList())
			for (Detection d : ts.getDetectionList())
				assertTrue(Math.hypot(d.getX() - ts.getFirstDetection().getX(), d.getY() - ts.getFirstDetection().getY()) <= 3 * 2);
	}

	@Test
	public void hydraNeuronsStartInTheMaskAndFollowTheMeasuredTracks()
	{
		TrackGroup measured = TestData.segments(0);
		// The mask is the square from 10 to 50. The measured tracks drift 2 px per frame, so over
		// 9 frame steps the last detection should be 18 px further right, with y unchanged.
		VarList out = run("Elastic Hydra motion", true, "Measured tracks", measured, "Hydra mask over time", new ROI[] { new ROI2DRectangle(new Rectangle2D.Double(10, 10, 40, 40)) });
		for (TrackSegment ts : tracks(out).getTrackSegmentList())
		{
			Detection first = ts.getFirstDetection();
			assertTrue(first.getX() >= 10 && first.getX() <= 50 && first.getY() >= 10 && first.getY() <= 50);
			assertEquals(first.getX() + 18, ts.getLastDetection().getX(), 1e-6);
			assertEquals(first.getY(), ts.getLastDetection().getY(), 1e-6);
		}
	}

	@Test
	public void maskOfFrameZero()
	{
		Sequence sequence = TestData.sequence(64, 32, 3);
		ROI whole = SyntheticCalciumImaging.ROI_t(sequence, new ROI[0], 0, -1);
		assertTrue(whole.contains(0.5, 0.5, -1, 0, -1) && whole.contains(63.5, 31.5, -1, 0, -1));
		ROI2DRectangle later = new ROI2DRectangle(new Rectangle2D.Double(0, 0, 10, 10));
		later.setT(1);
		// A mask set only at frame 1 gives null for frame 0.
		assertNull(SyntheticCalciumImaging.ROI_t(sequence, new ROI[] { later }, 0, -1));
	}

	@Test
	public void activationAndIntensityRules()
	{
		// With these arguments every one of the 20 neurons is active only at frame 0.
		boolean[][] times = SyntheticCalciumImaging.activationTime(20, 5, 0.0, TestData.sequence(8, 8, 10));
		double[][] intensities = SyntheticCalciumImaging.intensity_computation(times, 0.5, 2, 0.5, 15, 2);
		int stable = 0;
		for (int i = 0; i < 20; i++)
		{
			boolean allOne = true;
			for (int t = 0; t < 10; t++)
			{
				assertEquals(t == 0, times[i][t]);
				allOne &= intensities[i][t] == 1;
			}
			stable += allOne ? 1 : 0;
			if (!allOne)
				for (int t = 0; t < 10; t++)
					assertEquals(Math.exp(-Math.pow(t / 15.0, 2)) / (1 + Math.exp(-(t - 2) / 0.5)), intensities[i][t], 1e-12);
		}
		// Between 1 and 10 of the 20 neurons stay at 1 in every frame.
		assertTrue(stable >= 1 && stable <= 10);
	}
}
