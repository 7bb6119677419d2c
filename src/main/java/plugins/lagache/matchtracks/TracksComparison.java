/*
 * Compares a test set of tracks against a reference set over one sequence, using a shared pool of
 * detections as common ground. Each detection is assigned to the nearest reference track and,
 * separately, to the nearest test track that has a point at its frame. A test track matches a
 * reference track when enough of its assigned detections were also assigned to that reference
 * track. Reference tracks are then sorted by how many test tracks they match, the counts are
 * written to output fields, and copies of each class can be sent to the swimming pool as six new
 * track groups. A static helper ranks reference tracks by nearest-neighbour votes from one test
 * track's detections.
 */
package plugins.lagache.matchtracks;

import icy.gui.dialog.MessageDialog;
import icy.main.Icy;
import icy.sequence.Sequence;
import icy.swimmingPool.SwimmingObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import plugins.adufour.ezplug.EzPlug;
import plugins.adufour.ezplug.EzVarBoolean;
import plugins.adufour.ezplug.EzVarDouble;
import plugins.adufour.ezplug.EzVarInteger;
import plugins.adufour.ezplug.EzVarSequence;
import plugins.adufour.ezplug.EzVarSwimmingObject;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.nchenouard.spot.Detection;
import plugins.nchenouard.spot.DetectionResult;
import plugins.nchenouard.spot.Spot;

public class TracksComparison extends EzPlug {

	
	public EzVarSequence sequence = new EzVarSequence("sequence");
	public EzVarSwimmingObject<TrackGroup> tracks_ref = new EzVarSwimmingObject<TrackGroup>("Reference Tracks");
	public EzVarSwimmingObject<TrackGroup> tracks_test = new EzVarSwimmingObject<TrackGroup>("Test Tracks");
	public EzVarSwimmingObject<Detection> detections = new EzVarSwimmingObject<Detection>("Detections");
	/**
	 * Fraction, from 0 to 1, of a test track's assigned detections that must also fall to one
	 * reference track; the test is strict, so 1.0 can never be met.
	 */
	public EzVarDouble match_percentage = new EzVarDouble("% of detections that match reference tracks", .9,0,1,.01); 
	/**
	 * Radius, in the detections' coordinate units, used in both assignment passes; a detection at
	 * least this far from every track at its frame stays unassigned, and with 0 nothing is
	 * assigned.
	 */
	public EzVarDouble max_distance = new EzVarDouble("Max. distance for detection association", 10,0,100,1.); 
	/**
	 * This and the other integer fields below are outputs written at the end of execute and never
	 * read by it.
	 */
	public EzVarInteger nb_no_match  = new EzVarInteger("Number of ref tracks with no match");
	public EzVarInteger nb_match  = new EzVarInteger("Number of ref tracks that match exactly one track");
	public EzVarInteger nb_many_match  = new EzVarInteger("Number of ref tracks that match more than one track");
	public EzVarInteger nb_test_no_match  = new EzVarInteger("Number of test tracks with no match");
	public EzVarInteger nb_test_many_match  = new EzVarInteger("Number of test tracks that match less than one track");
	public EzVarBoolean export = new EzVarBoolean("Export sub-classes of tracks",false);
	

	@Override
	protected void initialize() {
		addEzComponent(sequence);
		addEzComponent(tracks_ref);
		addEzComponent(tracks_test);
		addEzComponent(detections);
		addEzComponent(max_distance);
		addEzComponent(match_percentage);
		addEzComponent(nb_no_match);
		addEzComponent(nb_match);
		addEzComponent(nb_many_match);
		addEzComponent(nb_test_no_match);
		addEzComponent(nb_test_many_match);
		addEzComponent(export);
	}

	@Override
	protected void execute() {
		clean();
	
		if (getUI() != null)
			getUI().setProgressBarMessage("Waiting...");

		// A missing sequence stops the run before any group is built or any counter changes.
		if(sequence.getValue() == null) 
		{
			if (getUI() != null)
				MessageDialog.showDialog("Please open a sequence to use this plugin.", MessageDialog.ERROR_MESSAGE);
			
			return;
		}
		
		// Six result groups, one per class and side, each described by the sequence name plus a
		// suffix.
		TrackGroup TG_matched_test = new TrackGroup(sequence.getValue());
		TG_matched_test.setDescription(sequence.getValue().getName()+"-test-matched");
		TrackGroup TG_matched_ref = new TrackGroup(sequence.getValue());
		TG_matched_ref.setDescription(sequence.getValue().getName()+"-ref-matched");

		TrackGroup TG_unmatched_ref = new TrackGroup(sequence.getValue());
		TG_unmatched_ref.setDescription(sequence.getValue().getName()+"-ref-unmatched");
		TrackGroup TG_unmatched_test = new TrackGroup(sequence.getValue());
		TG_unmatched_test.setDescription(sequence.getValue().getName()+"-test-unmatched");

		TrackGroup TG_many_matched_ref = new TrackGroup(sequence.getValue());
		TG_many_matched_ref.setDescription(sequence.getValue().getName()+"-ref-many-matched");
		TrackGroup TG_many_matched_test = new TrackGroup(sequence.getValue());
		TG_many_matched_test.setDescription(sequence.getValue().getName()+"-test-many-matched");

		// The swimming-pool inputs are unwrapped and cast to their payload types.
		TrackGroup ref =  (TrackGroup) ((SwimmingObject) tracks_ref.getValue()).getObject();
		TrackGroup test =   (TrackGroup) ((SwimmingObject) tracks_test.getValue()).getObject();
		ArrayList<TrackSegment> ts_ref = ref.getTrackSegmentList();
		ArrayList<TrackSegment> ts_test = test.getTrackSegmentList();
		DetectionResult detect_ = (DetectionResult) ((SwimmingObject) detections.getValue()).getObject();
		ArrayList<Detection> liste_totale = new ArrayList<Detection>();
		// Flattens the detection result into new Detection objects, one per spot per frame within
		// the sequence's time range; the same instances go into both assignment maps, so the later
		// contains check finds a detection shared by both lists.
		for (int t=0;t<sequence.getValue().getSizeT();t++)
		{
			for (Spot s: detect_.getDetectionsAtT(t))
			{
				liste_totale.add(new Detection(s.mass_center.x, s.mass_center.y, s.mass_center.z, t));
			}

		}

		//
		//
		//		 Find detections associated w/ reference tracks
		//
		//
		HashMap<TrackSegment, ArrayList<Detection> > tracks_ref_w_detections = new HashMap<TrackSegment, ArrayList<Detection> >();
		// Every reference track gets an empty list up front, so the get calls below never return
		// null.
		for (TrackSegment ts : ts_ref)
		{
			ArrayList<Detection> new_liste = new ArrayList<Detection>();
			tracks_ref_w_detections.put(ts, new_liste);
		}
		double distance_max = max_distance.getValue();
		for (Detection d : liste_totale)
		{
			// The placeholder segment is used only when min_dist dropped below the limit, which
			// means a real track has replaced it; distance is planar and z is ignored.
			TrackSegment ts_temp = new TrackSegment();
			double min_dist = distance_max;
			int t = d.getT();
			for (TrackSegment ts : ts_ref)
			{
				if (ts.getDetectionAtTime(t) != null)
				{
					double dist = Math.sqrt( Math.pow(ts.getDetectionAtTime(t).getX() - d.getX(), 2)  +  Math.pow(ts.getDetectionAtTime(t).getY() - d.getY(), 2));
					// Strict less-than keeps the first track found on ties; with a limit of 10 and
					// tracks at distances 12, 7 and 4, the detection goes to the track at 4.
					if (dist < min_dist)
					{
						ts_temp = ts;
						min_dist = dist;
					}
				}
			}
			if (min_dist < distance_max)
				tracks_ref_w_detections.get(ts_temp).add(d);
		}

		//
		//
		//		 Find detections associated w/ test tracks
		//
		//

		HashMap<TrackSegment, ArrayList<Detection> > tracks_test_w_detections = new HashMap<TrackSegment, ArrayList<Detection> >();
		for (TrackSegment ts : ts_test)
		{
			ArrayList<Detection> new_liste = new ArrayList<Detection>();
			tracks_test_w_detections.put(ts, new_liste);
		}
		// Same nearest-track assignment, repeated against the test tracks with the same limit.
		for (Detection d : liste_totale)
		{
			TrackSegment ts_temp = new TrackSegment();
			double min_dist = distance_max;
			int t = d.getT();
			for (TrackSegment ts : ts_test)
			{
				if (ts.getDetectionAtTime(t) != null)
				{
					double dist = Math.sqrt( Math.pow(ts.getDetectionAtTime(t).getX() - d.getX(), 2)  +  Math.pow(ts.getDetectionAtTime(t).getY() - d.getY(), 2));
					if (dist < min_dist)
					{
						ts_temp = ts;
						min_dist = dist;
					}
				}
			}
			if (min_dist < distance_max)
				tracks_test_w_detections.get(ts_temp).add(d);
		}

		//		
		//
		//	Compute associations reference-> tests 
		//
		//
		

		double threshold = match_percentage.getValue();
		HashMap<TrackSegment, ArrayList<TrackSegment > > matching_test_to_ref = new HashMap<TrackSegment, ArrayList<TrackSegment>  >();
		for (TrackSegment tsr : ts_ref)
		{	
			matching_test_to_ref.put(tsr, new  ArrayList<TrackSegment>() );
		}

		//
		// Search for ref-> test associations
		//
		ArrayList<TrackSegment> tst_matched = new ArrayList<TrackSegment>();
		for (TrackSegment tsr : ts_ref)
		{
			for (TrackSegment tst : ts_test)
			{				
				// Search for detections present in tsr
				int nb_match = 0;
				// Counts how many of this test track's detections were also given to this
				// reference track.
				for (Detection d : tracks_test_w_detections.get(tst))
				{

					if (tracks_ref_w_detections.get(tsr).contains(d))
						nb_match++;				
				}
				
				// Example: a test track holding 10 detections with threshold 0.9 needs more than 9
				// shared, so all 10 must be shared; a test track with no detections never matches,
				// since 0 > 0 fails; one test track can match several reference tracks.
				if (nb_match > threshold * tracks_test_w_detections.get(tst).size())
				{
					matching_test_to_ref.get(tsr).add(tst );
					// A test track matched by several references is added once per match; the list
					// is only queried with contains.
					tst_matched.add(tst);
				}
	
			}
		}
		
		int no_match = 0;
		int match = 0;
		int many_match = 0;
		int many_test_match = 0;
		
		// HashMap iteration order is unspecified, so the order of segments inside the output
		// groups is too.
		Iterator<Map.Entry<TrackSegment, ArrayList<TrackSegment>>> it = matching_test_to_ref.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry<TrackSegment, ArrayList<TrackSegment>> entry = it.next();
			ArrayList<TrackSegment> listeOfTracks = entry.getValue();

			// No match
			if (listeOfTracks.size() == 0)
			{
				TrackSegment tsref = entry.getKey();
				
				// Creation of list
				ArrayList<Detection> li = new ArrayList<Detection>(tsref.getDetectionList()) ;
	
				// Adding to track group
				TG_unmatched_ref.addTrackSegment(new TrackSegment(li));
				
				no_match++;
			}
			
			// 1 match
			if (listeOfTracks.size() == 1)
			{
				TrackSegment tsref = entry.getKey();

				// Creation of lists
				ArrayList<Detection> li = new ArrayList<Detection>(tsref.getDetectionList()) ;		
				ArrayList<Detection> li2 = new ArrayList<Detection>(listeOfTracks.get(0).getDetectionList());// Adding to track group
				TG_matched_ref.addTrackSegment(new TrackSegment(li));
				TG_matched_test.addTrackSegment(new TrackSegment(li2));
				match++;
			}

			// More than 1 match
			if (listeOfTracks.size() > 1)
			{
				TrackSegment tsref = entry.getKey();

				// Creation of lists
				ArrayList<Detection> li = new ArrayList<Detection>(tsref.getDetectionList()) ;
			
				// Adding to track group
				TG_many_matched_ref.addTrackSegment(new TrackSegment(li));
				// Each matching test track is copied here, so a test track matched by two
				// references appears twice and is counted twice in many_test_match.
				for (TrackSegment tst :listeOfTracks)
				{
					
					ArrayList<Detection> li_temp = new ArrayList<Detection> ();
					li_temp.addAll(tst.getDetectionList());
					TG_many_matched_test.addTrackSegment(new TrackSegment(li_temp));
					many_test_match++;
				}
				many_match++;
			}

		}
		// Test tracks that no reference matched form the unmatched-test group.
		for (TrackSegment tst : ts_test)
		{
			if (!tst_matched.contains(tst))
			{
				ArrayList<Detection> li = new ArrayList<Detection>();
				li.addAll(tst.getDetectionList());
				TG_unmatched_test.addTrackSegment(new TrackSegment(li));

			}
					
		}

		nb_no_match.setValue(no_match);
		nb_match.setValue(match);
		nb_many_match.setValue(many_match);
		nb_test_many_match.setValue(many_test_match);
		// Taken from the group size rather than from a counter.
		nb_test_no_match.setValue(TG_unmatched_test.getTrackSegmentList().size()); 
		
		if (export.getValue()) 
		{
			// Each group is queued separately; the pool additions happen later on the Swing event
			// thread, after execute has returned.
			sendTracksToPool(TG_unmatched_ref, sequence.getValue());
			sendTracksToPool(TG_unmatched_test, sequence.getValue());
			sendTracksToPool(TG_matched_ref, sequence.getValue());
			sendTracksToPool(TG_matched_test, sequence.getValue());
			sendTracksToPool(TG_many_matched_ref, sequence.getValue());
			sendTracksToPool(TG_many_matched_test, sequence.getValue());
		}
	}
	

	public static void sendTracksToPool(final TrackGroup c, final Sequence seq)
	{
		// Defers the pool addition to the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {

				SwimmingObject result = new SwimmingObject(c);

				Icy.getMainInterface().getSwimmingPool().add(result);

			}
		});

	}
	
	
	
	public void clean() {
	}

	/**
	 * Searches for the closest ref track and returns it
	 */
	public static TrackSegment search_for_closest_ref_track(TrackSegment tst, HashMap<TrackSegment, ArrayList<Detection> > tracks_w_detections)
	{
		
	
		// Vote tally per reference track, seeded at zero for every key; only the map's keys are
		// read, not its detection lists.
		HashMap<TrackSegment, Integer > matched_ref_liste=new HashMap<TrackSegment, Integer >();
		for (TrackSegment tsr : tracks_w_detections.keySet())
		{
			matched_ref_liste.put(tsr, 0);				

		}
		// Search for detection from matched_ref_liste
		for (Detection d : tst.getDetectionList() )
		{
			// Squared distances are compared, so the starting cutoff of 100000 corresponds to a
			// distance of about 316.
			double min_dist = 100000;
			TrackSegment track_ref = null;
			for (TrackSegment tsr : tracks_w_detections.keySet())
			{
				
				if (tsr.getDetectionAtTime( d.getT()) != null)
				{
					double dist = Math.pow( d.getX() - tsr.getDetectionAtTime( d.getT()).getX(),2  ) + Math.pow( d.getY() - tsr.getDetectionAtTime( d.getT()).getY(),2  ) ;
	
					if ( dist < min_dist)
					{
						min_dist = dist;
						track_ref = tsr;
	
					}
				}
			}
			// A detection at a frame where no reference track has a point within the cutoff casts
			// no vote.
			if (track_ref != null)
			{
				int nbm = matched_ref_liste.get(track_ref);
				nbm++;
				matched_ref_liste.put(track_ref,nbm);
			}
		}
		
		// Returns the reference track with the most votes; ties go to whichever comes first in
		// HashMap order, and null is returned when no detection voted.
		int nbm_max = 0;
		TrackSegment match = null;
		for (TrackSegment tsr : matched_ref_liste.keySet())
		{
			
			if (matched_ref_liste.get(tsr) > nbm_max)
			{
				nbm_max = matched_ref_liste.get(tsr);
				match = tsr;
			}
		}
		return match;
		
	}
	
	
}
