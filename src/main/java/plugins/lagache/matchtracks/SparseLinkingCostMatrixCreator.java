/*
 * Builds the linking cost matrix. process tries every source against every target and keeps a pair
 * only when the target's first frame comes 1 to time_window frames after the source's last frame,
 * and the distance from EMC2Block.compute_shortest_distance is below the threshold. Kept pairs are
 * packed into a SparseCostMatrix whose row i is sourceList.get(i) and whose column j is
 * targetList.get(j), so segments with no link have no row or column. The getters give null or
 * empty lists until process has run.
 */
package plugins.lagache.matchtracks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import plugins.fab.trackmanager.TrackSegment;

/**
 * Builds the sparse cost matrix of the links between track segments. A source may be linked to a
 * target that starts after it ends, within the time window, at the shortest distance between
 * their projected positions when that is below the threshold. Rows are the sources and columns
 * the targets that have at least one such link.
 */
public class SparseLinkingCostMatrixCreator
{
	private final ArrayList<TrackSegment> sources;
	private final ArrayList<TrackSegment> targets;
	/**
	 * Neither this map list nor forward_end is read here; both are handed to
	 * compute_shortest_distance as they are.
	 */
	private final ArrayList<HashMap<TrackSegment, double[]>> backward_start;
	private final ArrayList<HashMap<TrackSegment, double[]>> forward_end;
	private final double threshold;
	private final int time_window;
	private final double alternative_cost_factor;
	/**
	 * This value is a fraction of the sorted costs. The index ceil(percentile * n) - 1 stays in
	 * range only for values above 0 and at most 1.
	 */
	private final double percentile;
	private final int initial_time;
	private final int last_time;

	private SparseCostMatrix result;
	private final List<TrackSegment> sourceList = new ArrayList<TrackSegment>();
	private final List<TrackSegment> targetList = new ArrayList<TrackSegment>();
	/**
	 * Stays 0 when no pair is kept.
	 */
	private double alternativeCost;

	public SparseLinkingCostMatrixCreator(ArrayList<TrackSegment> sources, ArrayList<TrackSegment> targets, ArrayList<HashMap<TrackSegment, double[]>> backward_start, ArrayList<HashMap<TrackSegment, double[]>> forward_end, double threshold, int time_window, double alternative_cost_factor, double percentile, int initial_time, int last_time)
	{
		this.sources = sources;
		this.targets = targets;
		this.backward_start = backward_start;
		this.forward_end = forward_end;
		this.threshold = threshold;
		this.time_window = time_window;
		this.alternative_cost_factor = alternative_cost_factor;
		this.percentile = percentile;
		this.initial_time = initial_time;
		this.last_time = last_time;
	}

	public boolean process()
	{
		LinkedHashMap<TrackSegment, LinkedHashMap<TrackSegment, Double>> links = new LinkedHashMap<TrackSegment, LinkedHashMap<TrackSegment, Double>>();
		HashMap<TrackSegment, Integer> columns = new HashMap<TrackSegment, Integer>();
		ArrayList<Double> costs = new ArrayList<Double>();
		for (TrackSegment source : sources)
		{
			for (TrackSegment target : targets)
			{
				// For example, a source ending at frame 2 and a target starting at frame 4 give a
				// gap of 2.
				int gap = target.getFirstDetection().getT() - source.getLastDetection().getT();
				// A gap of 0 (the target starts on the source's last frame) is dropped, as is any
				// negative gap, such as a segment paired with itself.
				if (gap <= 0 || gap > time_window)
					continue;
				// Passes the number of frames, last_time - initial_time + 1, along with the first
				// frame.
				double cost = EMC2Block.compute_shortest_distance(source, target, backward_start, forward_end, threshold, last_time - initial_time + 1, initial_time);
				// The test is strict, so a cost equal to the threshold is not a link.
				if (cost < threshold)
				{
					// The LinkedHashMap keeps sources in the order of their first link, which
					// becomes the row order.
					if (!links.containsKey(source))
						links.put(source, new LinkedHashMap<TrackSegment, Double>());
					links.get(source).put(target, cost);
					if (!columns.containsKey(target))
					{
						// Columns are numbered in the order each target is first linked, so a
						// target linked from several sources gets one column.
						columns.put(target, targetList.size());
						targetList.add(target);
					}
					costs.add(cost);
				}
			}
		}
		// Only sources with at least one link become rows.
		sourceList.addAll(links.keySet());

		double[] cc = new double[costs.size()];
		int[] kk = new int[costs.size()];
		int[] number = new int[sourceList.size()];
		// k runs on across rows, so the entries lie row after row, as compressed row storage
		// requires.
		int k = 0;
		for (int i = 0; i < sourceList.size(); i++)
		{
			for (Map.Entry<TrackSegment, Double> link : links.get(sourceList.get(i)).entrySet())
			{
				cc[k] = link.getValue();
				kk[k++] = columns.get(link.getKey());
				number[i]++;
			}
		}
		result = new SparseCostMatrix(cc, kk, number, targetList.size());

		// the same alternative cost for every row and column: a factor of the percentile of the costs
		if (!costs.isEmpty())
		{
			Collections.sort(costs);
			// Worked example: the costs 3 and 5 with a percentile of 0.9 give ceil(1.8) - 1 = 1,
			// which picks 5; a factor of 1.05 then gives 5.25.
			alternativeCost = alternative_cost_factor * costs.get((int) Math.ceil(percentile * costs.size()) - 1);
		}
		// Always returns true.
		return true;
	}

	public SparseCostMatrix getResult()
	{
		return result;
	}

	public List<TrackSegment> getSourceList()
	{
		return sourceList;
	}

	public List<TrackSegment> getTargetList()
	{
		return targetList;
	}

	/**
	 * The argument is ignored; every source gets the same cost.
	 */
	public double getAlternativeCostForSource(TrackSegment source)
	{
		return alternativeCost;
	}

	/**
	 * The argument is ignored; every target gets the same cost.
	 */
	public double getAlternativeCostForTarget(TrackSegment target)
	{
		return alternativeCost;
	}
}
