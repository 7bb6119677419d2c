/*
 * Runs the track-linking block from a plugin form. initialize sets defaults for the fiducial count
 * and the time window, then adds the six inputs to the form. execute copies each form value into a
 * new EMC2Block, runs it, and hands the block's output group to TracksComparison.sendTracksToPool.
 * A fresh block is built on every run.
 */
package plugins.lagache.matchtracks;

import icy.swimmingPool.SwimmingObject;

import plugins.adufour.ezplug.EzPlug;
import plugins.adufour.ezplug.EzVarBoolean;
import plugins.adufour.ezplug.EzVarDouble;
import plugins.adufour.ezplug.EzVarInteger;
import plugins.adufour.ezplug.EzVarSwimmingObject;
import plugins.fab.trackmanager.TrackGroup;

/**
 * Links the track segments of a group into whole tracks with EMC2Block, and sends the linked
 * tracks to the swimming pool.
 */
public class EMC2 extends EzPlug
{
	public EzVarSwimmingObject<TrackGroup> tracks = new EzVarSwimmingObject<TrackGroup>("Tracks (input)");
	public EzVarInteger max_nb_fiducials = new EzVarInteger("Max. number of fiducials");
	/**
	 * Defaults to 10, with a range of 0 to 1000 and a step of 1.
	 */
	public EzVarDouble Threshold = new EzVarDouble("Max. distance for tracks linking", 10, 0, 1000, 1.);
	public EzVarInteger time_window = new EzVarInteger("Max. time window for tracks linking");
	public EzVarDouble cost_factor = new EzVarDouble("Alternative cost factor", 1.05, 0, 100, .01);
	public EzVarBoolean nomotion = new EzVarBoolean("No motion correction for global linking", false);

	@Override
	protected void initialize()
	{
		// These two integer inputs get no default from their constructors, so they are set here,
		// before the form shows them.
		max_nb_fiducials.setValue(100);
		time_window.setValue(200);
		addEzComponent(tracks);
		addEzComponent(max_nb_fiducials);
		addEzComponent(Threshold);
		addEzComponent(time_window);
		addEzComponent(cost_factor);
		addEzComponent(nomotion);
	}

	@Override
	protected void execute()
	{
		EMC2Block block = new EMC2Block();
		// The input holds a pool entry, so the TrackGroup inside it is unwrapped before the block
		// gets it.
		block.tracks_in.setValue((TrackGroup) ((SwimmingObject) tracks.getValue()).getObject());
		block.max_nb_fiducials.setValue(max_nb_fiducials.getValue());
		block.Threshold.setValue(Threshold.getValue());
		block.time_window.setValue(time_window.getValue());
		block.cost_factor.setValue(cost_factor.getValue());
		block.nomotion.setValue(nomotion.getValue());
		// run() is called directly, and its output is read on the next line.
		block.run();
		// The test expects the group sent here to reach the pool with the description "linked
		// tracks".
		TracksComparison.sendTracksToPool(block.tracks_out.getValue(), null);
	}

	@Override
	public void clean()
	{
	}
}
