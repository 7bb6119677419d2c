package plugins.lagache.matchtracks;

import flanagan.math.PsRandom;

import icy.gui.frame.progress.AnnounceFrame;
import icy.image.IcyBufferedImage;
import icy.main.Icy;
import icy.plugin.abstract_.Plugin;
import icy.roi.ROI;
import icy.roi.ROIUtil;
import icy.sequence.Sequence;
import icy.swimmingPool.SwimmingObject;
import icy.type.DataType;
import icy.type.point.Point5D;
import icy.type.rectangle.Rectangle5D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.swing.SwingUtilities;

import plugins.adufour.blocks.lang.Block;
import plugins.adufour.blocks.util.VarList;
import plugins.adufour.vars.lang.Var;
import plugins.adufour.vars.lang.VarBoolean;
import plugins.adufour.vars.lang.VarDouble;
import plugins.adufour.vars.lang.VarInteger;
import plugins.adufour.vars.lang.VarROIArray;
import plugins.adufour.vars.lang.VarSequence;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackManager;
import plugins.fab.trackmanager.TrackSegment;
import plugins.kernel.roi.roi2d.ROI2DRectangle;
import plugins.nchenouard.particleTracking.sequenceGenerator.Profile;
import plugins.nchenouard.particleTracking.sequenceGenerator.ProfileSpot;
import plugins.nchenouard.particleTracking.sequenceGenerator.TrackGeneratorWithProfiles;
import plugins.nchenouard.spot.Detection;
import plugins.nchenouard.spot.Point3D;

/**
 * Block that places neurons inside a mask, moves them with the selected motion model and renders a
 * noisy single-channel sequence. Their fluorescence follows group-wise random firing. It outputs
 * both the ground-truth tracks and the images.
 */
public class SyntheticCalciumImaging extends Plugin implements Block
{
	VarSequence sequence_in = new VarSequence("Input sequence", (Sequence) null);

	VarBoolean Confined_motion = new VarBoolean("Confined motion", false);
	VarDouble Diffusion = new VarDouble("Diffusion coefficient (px^2/s)", 1);
	VarDouble Radius = new VarDouble("Radius of the confined area (px)", 2);

	VarBoolean Velocity_motion = new VarBoolean("Constant velocity motion", false);
	VarDouble Speed = new VarDouble("Velocity (px/s)", 1);

	VarBoolean Hydra_motion = new VarBoolean("Elastic Hydra motion", false);
	public Var<TrackGroup> tracks_in = new Var<TrackGroup>("Tracks (measured)", new TrackGroup(null));
	public VarInteger max_nb_fiducials = new VarInteger("Max. nb of fiducials", 100);
	VarROIArray hydra_mask = new VarROIArray("Hydra masks over time (ROIs)", (ROI[]) null);

	VarInteger num_neurons = new VarInteger("Number of Neurons", 100);
	VarDouble percentage_stable = new VarDouble("% of intensity-stable spots", 0.1);
	VarInteger num_groups = new VarInteger("Number of groups", 10);
	VarDouble firing_rate = new VarDouble("Individual firing rate", 0.01);
	VarDouble mu = new VarDouble("Mu", 2);
	VarDouble tau_rise = new VarDouble("Tau rise", 0.5);
	VarDouble tau_decay = new VarDouble("Tau decay", 15.0);
	VarDouble beta = new VarDouble("Beta (decay power)", 2.0);
	VarDouble Intensity = new VarDouble("Intensity", 100.0);
	VarDouble Gaussian = new VarDouble("Std Gaussian noise", 5.0);
	VarDouble PoissonNoise = new VarDouble("Poisson noise", 5.0);

	VarSequence sequence_out = new VarSequence("Synthetic sequence", (Sequence) null);
	public Var<TrackGroup> tracks_out = new Var<TrackGroup>("Tracks (simulated)", new TrackGroup(null));

	Random r = new Random();

	@Override
	public void declareInput(VarList inputMap)
	{
		inputMap.add("Original sequence (dimensions)", sequence_in);
		inputMap.add("Confined motion", Confined_motion);
		inputMap.add("Diffusion coefficient (px^2/s)", Diffusion);
		inputMap.add("Radius of the confined area (px)", Radius);
		inputMap.add("Constant velocity motion", Velocity_motion);
		inputMap.add("Velocity (px/s)", Speed);
		inputMap.add("Elastic Hydra motion", Hydra_motion);
		inputMap.add("Measured tracks", tracks_in);
		inputMap.add("Hydra mask over time", hydra_mask);
		inputMap.add("Max. number of fiducials for deformation computation", max_nb_fiducials);
		inputMap.add("Number of neurons", num_neurons);
		inputMap.add("% of intensity-stable spots", percentage_stable);
		inputMap.add("Number of groups", num_groups);
		inputMap.add("Firing rate", firing_rate);
		inputMap.add("Mu", mu);
		inputMap.add("Tau rise", tau_rise);
		inputMap.add("Tau decay", tau_decay);
		inputMap.add("Beta (decay power)", beta);
		inputMap.add("Spots'intensity", Intensity);
		inputMap.add("Std Gaussian Noise", Gaussian);
		inputMap.add("Poisson Noise", PoissonNoise);

	}

	@Override
	public void declareOutput(VarList outputMap)
	{
		outputMap.add("Simulated tracks", tracks_out);
		outputMap.add("Synthetic Hydra Sequence", sequence_out);
	}

	@Override
	public void run()
	{
		// basic parameters dist_min to avoid overlap det when initializing the
		// simulation
		Sequence out = new Sequence("Synthetic sequence");
		Sequence sequence = sequence_in.getValue();
		// Only the X, Y and T sizes of the input sequence are used.
		int time = sequence.getSizeT();
		int numOfNeurons = num_neurons.getValue();
		ROI[] roi_liste = hydra_mask.getValue();
		double dist_min = 10.0;

		// Initialisation
		ROI roi_t = SyntheticCalciumImaging.ROI_t(sequence, roi_liste, 0, -1);
		// Placement fills every frame with the start, so with no flag set the neurons stay still.
		// The motion blocks fill columns 1..time-1, and a later block overwrites an earlier one
		// when several flags are set.
		double[][] pos_x = new double[numOfNeurons][time];
		double[][] pos_y = new double[numOfNeurons][time];

		Rectangle5D bounds = roi_t.computeBounds5D();
		int compteur = 0;
		int failures = 0;
		// Rejection sampling runs until numOfNeurons points lie inside the frame-0 mask, each at
		// least dist_min apart, and gives up after 10000000 draws in a row that place none.
		while (compteur < numOfNeurons)
		{
			if (failures++ > 10000000)
			{
				new AnnounceFrame("Not enough room in the mask for " + numOfNeurons + " neurons");
				return;
			}
			double x = bounds.getMinX() + Math.random() * bounds.getSizeX();
			double y = bounds.getMinY() + Math.random() * bounds.getSizeY();
			if (roi_t.contains(x, y, roi_t.getPosition5D().getZ(), roi_t.getPosition5D().getT(), roi_t.getPosition5D().getC()))
			{
				boolean close = false;
				for (int i = 0; i < compteur; i++)
				{
					double distance = Math.sqrt(Math.pow(pos_x[i][0] - x, 2) + Math.pow(pos_y[i][0] - y, 2));
					if (distance < dist_min)
					{
						close = true;
						break;
					}
				}
				if (!close)
				{
					Arrays.fill(pos_x[compteur], x);
					Arrays.fill(pos_y[compteur], y);
					compteur++;
					failures = 0;
				}
			}
		}

		
		

		if (Confined_motion.getValue())
		{
			Random r = new Random();
			for (int t = 0; t < time - 1; t++)
			{
				for (int i = 0; i < numOfNeurons; i++)
				{
					// Brownian step per frame with dt=1. The standard deviation is sqrt(2D), about
					// 1.41 px for D=1.
					double dx = Math.sqrt(2 * Diffusion.getValue()) * r.nextGaussian();
					double dy = Math.sqrt(2 * Diffusion.getValue()) * r.nextGaussian();
					double temp_x = pos_x[i][t] + dx;
					double temp_y = pos_y[i][t] + dy;

					// Reflect off the image edges before applying the confinement.
					if (temp_x < 0)
					{
						temp_x = temp_x * (-1);
					}
					if (temp_y < 0)
					{
						temp_y = temp_y * (-1);
					}
					if (temp_x > sequence.getSizeX())
					{
						temp_x = 2 * sequence.getSizeX() - temp_x;
					}
					if (temp_y > sequence.getSizeY())
					{
						temp_y = 2 * sequence.getSizeY() - temp_y;
					}

					// Switch to polar coordinates around the neuron's starting point.
					temp_x = temp_x - pos_x[i][0];
					temp_y = temp_y - pos_y[i][0];
					double temp_r = Math.sqrt(Math.pow(temp_x, 2) + Math.pow(temp_y, 2));
					double theta = Math.atan(temp_y / temp_x);

					// atan only returns (-pi/2, pi/2), so the angle is shifted to the correct
					// quadrant.
					if ((temp_x > 0) & (temp_y < 0))
					{
						theta = theta + 2 * Math.PI;
					}
					if (temp_x < 0)
					{
						theta = theta + Math.PI;
					}
					// Reflect the radius at the confinement border. With Radius 2, r=2.5 becomes
					// 1.5. Beyond 2·Radius the result is negative, which lands on the opposite
					// side of the centre.
					if (temp_r > Radius.getValue())
					{
						temp_r = 2 * Radius.getValue() - temp_r;
					}
					pos_x[i][t + 1] = pos_x[i][0] + temp_r * Math.cos(theta);
					pos_y[i][t + 1] = pos_y[i][0] + temp_r * Math.sin(theta);
				}
			}
		}

		if (Velocity_motion.getValue())
		{
			for (int t = 0; t < time - 1; t++)
			{
				for (int i = 0; i < numOfNeurons; i++)
				{
					pos_y[i][t + 1] = pos_y[i][t];
					// Drift along x only, one Speed per frame.
					pos_x[i][t + 1] = pos_x[i][t] + Speed.getValue();
					// Wrap around horizontally. With width 512 and Speed -1, a point that falls
					// below 0 reappears at 511.
					if (pos_x[i][t + 1] > sequence.getSizeX())
					{
						pos_x[i][t + 1] = Speed.getValue();
					}
					if (pos_x[i][t + 1] < 0)
					{
						pos_x[i][t + 1] = sequence.getSizeX() + Speed.getValue();
					}
				}
			}
		}

		if (Hydra_motion.getValue())
		{
			TrackGroup group = tracks_in.getValue();
			ArrayList<TrackSegment> ts_liste = group.getTrackSegmentList();
			for (int t = 0; t < time - 1; t++)
			{
				HashMap<Detection, Detection> coupled_detections = new HashMap<>();
				for (TrackSegment ts : ts_liste)
				{
					// Fiducials are detections of measured tracks present at both t and t+1.
					Detection d1 = ts.getDetectionAtTime(t);
					Detection d2 = ts.getDetectionAtTime(t + 1);
					if (d1 != null & d2 != null)
					{
						coupled_detections.put(d1, d2);
					}
				}
				// Capped at max_nb_fiducials. The kept pairs follow HashMap iteration order, so
				// which ones are kept is not specified.
				int size = Math.min(coupled_detections.size(), max_nb_fiducials.getValue().intValue());
				double[][] srcPts = new double[2][size];
				double[][] tgtPts = new double[2][size];
				int s = 0;
				for (Detection d : coupled_detections.keySet())
				{
					if (s < size)
					{
						srcPts[0][s] = d.getX();
						srcPts[1][s] = d.getY();
						tgtPts[0][s] = coupled_detections.get(d).getX();
						tgtPts[1][s] = coupled_detections.get(d).getY();
						s++;
					}
				}

				// compute the forward transform
				ThinPlateR2LogRSplineKernelTransform TPST_forward = new ThinPlateR2LogRSplineKernelTransform(2, srcPts, tgtPts);
				TPST_forward.solve();

				// Apply transform to every neuron at time t and save in
				// pos_x and pos_y at time t+1
				for (int i = 0; i < numOfNeurons; i++)
				{
					double[] pt_old = new double[2];
					pt_old[0] = pos_x[i][t];
					pt_old[1] = pos_y[i][t];
					double[] ptnew = TPST_forward.apply(pt_old);
					pos_x[i][t + 1] = ptnew[0];
					pos_y[i][t + 1] = ptnew[1];
				}
			}
		}

		// Saving the positions as TrackSegment
		TrackGroup TG = new TrackGroup(out);
		TG.setDescription(out.getName());
		for (int n = 0; n < numOfNeurons; n++)
		{
			ArrayList<TrackSegment> ts_list = new ArrayList<>();
			ts_list.add(new TrackSegment());
			for (int t = 0; t < time; t++)
			{
				Detection d = new Detection(pos_x[n][t], pos_y[n][t], 0, t);
				// just in case we have shuffles in the track
				if (t > 0 && Math.abs(pos_x[n][t] - pos_x[n][t - 1]) > sequence.getSizeX() / 2)
				{
					ts_list.add(new TrackSegment());
				}
				ts_list.get(ts_list.size() - 1).addDetection(d);
			}
			for (TrackSegment ts : ts_list)
			{
				TG.addTrackSegment(ts);
			}
		}
		tracks_out.setValue(TG);

		// paramètres intra-calcium
		boolean[][] activation_times = activationTime(numOfNeurons, num_groups.getValue(), firing_rate.getValue(), sequence);
		double[][] intensities = intensity_computation(activation_times, percentage_stable.getValue(), mu.getValue(), tau_rise.getValue(), tau_decay.getValue(), beta.getValue());

		// One profile per neuron, with equal minimum and maximum so all spots share the same peak
		// Intensity.
		ArrayList<Profile> tmpProfiles1 = TrackGeneratorWithProfiles.createCLSM05Profiles_2d(numOfNeurons, Intensity.getValue(), Intensity.getValue(), 0.0, 0.0);

		for (int t = 0; t < time; t++)
		{
			ArrayList<ProfileSpot> tmpProfileSpots1 = new ArrayList<>();
			for (int i = 0; i < numOfNeurons; i++)
			{
				Point3D p = new Point3D(pos_x[i][t], pos_y[i][t]);
				ProfileSpot ps = new ProfileSpot(tmpProfiles1.get(i), p);
				tmpProfileSpots1.add(ps);
			}

			double noiseSig = Gaussian.getValue();
			double darkNoise = PoissonNoise.getValue();
			double gain = 1.0;
			PsRandom ran = new PsRandom();

			int xbound = sequence.getSizeX();
			int ybound = sequence.getSizeY();

			double[] array1 = new double[xbound * ybound];
			for (int j = 0; j < numOfNeurons; j++)
			{
				// A spot only affects a 41x41 window around its centre, clipped to the image.
				int[] maxDist = new int[]
				{ 20, 20 };
				Profile p = tmpProfileSpots1.get(j).profile;
				Point3D d = tmpProfileSpots1.get(j).mass_center;
				// don't iterate over the max_dist, to ignore intensities that
				// are very small
				int minX = Math.max((int) (d.x - maxDist[0]), 0);
				int minY = Math.max((int) (d.y - maxDist[1]), 0);
				int maxX = Math.min((int) (d.x + maxDist[0]), xbound - 1);
				int maxY = Math.min((int) (d.y + maxDist[1]), ybound - 1);
				for (int y0 = minY; y0 <= maxY; y0++)
				{
					for (int x0 = minX; x0 <= maxX; x0++)
					{
						// Row-major pixel index. The profile value is scaled by the neuron's
						// intensity at frame t.
						array1[x0 + y0 * xbound] = array1[x0 + y0 * xbound] + p.getValue(new double[]
						{ x0, y0, d.x, d.y }) * intensities[j][t];
					}
				}
			}

			for (int i = 0; i < array1.length; i++)
			{
				// Each pixel gets Gaussian noise of std noiseSig plus Poisson counts with the
				// signal as mean, plus dark Poisson counts. An empty pixel averages darkNoise.
				array1[i] = ran.nextGaussian(0, noiseSig) + gain * (ran.nextPoissonian(array1[i]) + ran.nextPoissonian(darkNoise));
			}

			IcyBufferedImage img1 = new IcyBufferedImage(xbound, ybound, 1, DataType.DOUBLE);
			img1.setDataXYAsDouble(0, array1);
			img1.dataChanged();

			out.setImage(t, 0, img1);
		}
		sequence_out.setValue(out);

	}

	public static boolean[][] activationTime(Integer nb_neurons, Integer nb_groups, double rate, Sequence sequence)
	{
		// Neurons are divided into groups, each group having its own firing
		// pattern. All neurons of the same group fire at the same time,
		// but their intensity is different. For now, all groups have the same
		// number of neurons

		boolean[][] times = new boolean[nb_neurons.intValue()][sequence.getSizeT()];

		// clusters creation
		Integer group_size = Math.floorDiv(nb_neurons.intValue(), nb_groups.intValue());
		
		// Per-frame firing probability of a whole group. For example, 100 neurons in 10 groups
		// gives group_size 10, and with rate 0.01 that is 0.1. A value of 1 or more makes the
		// group fire every frame.
		double rate_group = rate*group_size.intValue();
		boolean[][] time_act_groups = new boolean[nb_groups.intValue()][sequence.getSizeT()]; // (nb_groups,
																								// time)

		// compute the activation at time t for each group
		// Each group has a firing rate r and the probability that the group
		// fires is
		// group_size * r. Said differently: r = (r_pop / group_size)
		
		for (int i = 0; i < nb_groups.intValue(); i++)
		{
			// Every group fires at frame 0, so every non-stable neuron starts its first transient
			// there.
			time_act_groups[i][0] = true;
			for (int t = 1; t < sequence.getSizeT(); t++)
			{
				if (Math.random() < rate_group)
				{
					time_act_groups[i][t] = true;
				}
				else
				{
					time_act_groups[i][t] = false;
				}
			}
		}

		// Give an activation schedule for all neurons

		for (int i = 0; i < nb_neurons.intValue(); i++)
		{
			// Each neuron picks a group uniformly at random, so group sizes vary around
			// group_size.
			int k = (int) (Math.random() * nb_groups.intValue());
			// The neuron shares its group's row array rather than a copy, so all neurons of a
			// group hold the same object.
			times[i] = time_act_groups[k];
		}
		return times;
	}

	public static double[][] intensity_computation(boolean[][] activation_times, double percentage_stable, double mu, double tau_rise, double tau_decay, double beta)
	{
		// Compute intensities of each cell according to its activation
		// time.
		double[][] intensities = new double[activation_times.length][activation_times[0].length];
		// Truncated: 100 neurons at 0.1 gives 10 stable rows.
		Integer nb_stable = (int) (intensities.length * percentage_stable);

		// Intensity computation (normalized between 0 and 1, no baseline)
		for (int i = 0; i < intensities.length; i++)
		{
			ArrayList<Integer> times = new ArrayList<Integer>();
			for (int t = 0; t < intensities[0].length; t++)
			{
				if (activation_times[i][t])
				{
					times.add(t);
				}
				for (Integer t0 : times)
				{
					// Each activation t0 up to and including t adds a rise-then-decay kernel, and
					// overlapping kernels sum, so values can exceed 1. With mu=2 and tau_rise=0.5,
					// the frame t0 gives 1/(1+e^4) ≈ 0.018. At t-t0=2, with tau_decay=15 and
					// beta=2, it gives 0.5·exp(-(2/15)^2) ≈ 0.49.
					intensities[i][t] = intensities[i][t] + (Math.exp(-Math.pow((t - t0) / tau_decay, beta)) / (1 + Math.exp(-(t - t0 - mu) / tau_rise)));
				}
			}
		}

		// pick randomly percentage_stable cells and fix their intensity as 1
		ArrayList<Integer> stable_rows = new ArrayList<Integer>();
		for (int i = 0; i < nb_stable.intValue(); i++)
		{
			// A repeated draw is skipped, not redrawn, so at most nb_stable rows are forced to 1.
			int r = (int) (Math.random() * intensities.length);
			if (!stable_rows.contains(r))
			{
				stable_rows.add(r);
				for (int t = 0; t < intensities[0].length; t++)
				{
					intensities[r][t] = 1;
				}
			}
		}
		return intensities;
	}

	public static void sendTracksToPool(final TrackGroup trackGroup, final Sequence sequence)
	{
		// Runs on the Swing event thread because it opens GUI frames. The call returns before the
		// group is added to the pool.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				SwimmingObject result = new SwimmingObject(trackGroup);
				Icy.getMainInterface().getSwimmingPool().add(result);
				TrackManager manager = new TrackManager();
				if (sequence != null)
					manager.setDisplaySequence(sequence);

				new AnnounceFrame("Tracking results exported to Track manager plugin");
			}
		});
	}

	public static ROI ROI_t(Sequence sequence, ROI[] roiArray, int time, int channel)
	{
		/*
		 * This utilitary gets a sequence in entry with or without ROIs. If the entry don't have ROI, ROI_t gives in output a single ROI which is the size of the whole sequence.
		 * 
		 * If the sequence is associated with an array of ROIs (ex : different ROIs for each time). It generate a single ROI associated to the position given in entry by t and c.
		 * 
		 * It also checks the compatibility of the different types of ROIs.
		 */

		ArrayList<ROI> list_roi = new ArrayList<>();
		// No array, or an empty one, stands for the whole sequence, one ROI per frame covering
		// all Z slices.
		if (roiArray == null || roiArray.length == 0)
		{
			for (int t = 0; t < sequence.getSizeT(); t++)
			{
				ROI roi = null;
				// To create ROI 4D
				ROI2DRectangle r = new ROI2DRectangle(sequence.getBounds2D());
				for (int h = 0; h < sequence.getSizeZ(); h++)
				{
					r.setZ(h);
					r.setT(t);
					roi = r.getUnion(roi);
				}

				list_roi.add(roi);
			}
		}
		else
		{
			for (ROI roi : roiArray)
			{
				if (roi != null)
				{
					list_roi.add(roi);
				}
			}
		}

		// First test : channels compatibilities
		// Get the first channel
		double c1 = list_roi.get(0).getPosition5D().getC();
		for (ROI r : list_roi)
		{
			double c = r.getPosition5D().getC();
			// Test : same channel for all ROIs or multichannel for one ROI but
			// no
			// multiple channels for different ROIs
			if (c != c1 && c != -1)
			{
				new AnnounceFrame("ROI channels are incompatibles");
				return null;
			}
		}

		// Second test : do ROIs have the same type of dimension. Find one ROI
		// with z dimension and one without. If both exist, return an error
		boolean one_z = false;
		boolean all_z = true;
		for (ROI r : list_roi)
		{
			// Fails only when finite-Z and all-Z ROIs are mixed.
			if (!r.getBounds5D().isInfiniteZ())
			{
				all_z = false;
			}
			if (r.getBounds5D().isInfiniteZ())
			{
				one_z = true;
			}
		}
		if (one_z && !all_z)
		{
			new AnnounceFrame("Incompatibility in Z dimensions between ROIs");
			return null;
		}

		// No error so return a single ROI for the given time or channel
		ArrayList<ROI> list_roi_copy = new ArrayList<>();
		for (ROI r : list_roi)
		{
			list_roi_copy.add(r.getCopy());
		}

		ArrayList<ROI> roi_t = new ArrayList<>();
		for (ROI r : list_roi_copy)
		{
			Point5D pt0 = r.getPosition5D();
			// Z -1 keeps the result across all slices.
			pt0.setZ(-1.0);
			
			// With channel or time at -1, every ROI takes -1, so the filter below matches all of
			// them.
			if (r.getBounds5D().isInfiniteC() || channel == -1)
			{
				pt0.setC(channel);
			}
			if (r.getBounds5D().isInfiniteT() || time == -1)
			{
				pt0.setT(time);
			}

			r.setPosition5D(pt0);
			if (pt0.getT() == time && pt0.getC() == channel)
			{
				roi_t.add(r);
			}
		}
		return ROIUtil.getUnion(roi_t);			
	}

}
