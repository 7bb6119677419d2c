/*
 * Compares a group of test tracks with a group of reference tracks through one shared pool of spot
 * detections, as a Blocks plugin. run gives each detection to the nearest reference track and,
 * separately, to the nearest test track that has a point in the same frame within a maximum
 * distance. A test track matches a reference track when more than a set share of its detections
 * were also given to that reference track. Reference tracks are then sorted into no, single or
 * multiple matches, copies of the tracks go to six output groups, and counts are written to two
 * workbooks. The static helpers are not called by run.
 */
package plugins.lagache.matchtracks;

import icy.main.Icy;
import icy.plugin.abstract_.Plugin;
import icy.roi.BooleanMask2D;
import icy.roi.ROI2D;
import icy.sequence.Sequence;
import icy.swimmingPool.SwimmingObject;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import plugins.adufour.blocks.lang.Block;
import plugins.adufour.blocks.util.VarList;
import plugins.adufour.vars.lang.Var;
import plugins.adufour.vars.lang.VarDouble;
import plugins.adufour.vars.lang.VarSequence;
import plugins.adufour.vars.lang.VarWorkbook;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.kernel.roi.roi2d.ROI2DPoint;
import plugins.nchenouard.spot.Detection;
import plugins.nchenouard.spot.DetectionResult;
import plugins.nchenouard.spot.Spot;

/**
 * Holds every input and output in Var fields; the Blocks framework reads them through declareInput
 * and declareOutput, and run reads and fills them.
 */
public class TracksComparisonBlock extends Plugin implements Block

{
	/**
	 * Must be set before run: its name prefixes each output group's description, and its T size
	 * sets which frames of the detection result are read.
	 */
	public VarSequence sequence = new VarSequence("sequence",null);

	public Var <TrackGroup> tracks_ref = new Var<TrackGroup>("Reference Tracks", new TrackGroup(null));
	public Var <TrackGroup> tracks_test = new Var<TrackGroup>("Test Tracks", new TrackGroup(null));
	/**
	 * run reads spots only for frames 0 to sizeT-1 of the sequence, through getDetectionsAtT.
	 */
	public Var <DetectionResult> detections = new Var<DetectionResult>("Detections", new DetectionResult());
	
	/**
	 * Share of a test track's assigned detections that must also be assigned to one reference
	 * track. With 0.9, a test track holding 10 detections needs more than 9 shared, so all 10.
	 */
	public VarDouble match_percentage= new VarDouble("% of detections that match reference tracks",0.9);
	/**
	 * A detection is assigned only when its x/y distance to a track point in the same frame is
	 * strictly below this value; z is ignored.
	 */
	public VarDouble max_distance = new VarDouble("Max. distance for detection association", 10.);
	
	/**
	 * Created by run when empty; its sheet "Results" gets a header row and one row of group sizes.
	 */
	VarWorkbook book = new VarWorkbook("Workbook", (Workbook) null);
	/**
	 * Gets one row per reference track, below a header row.
	 */
	VarWorkbook book_detail = new VarWorkbook("Workbook (details)", (Workbook) null);

	
	/**
	 * Each run replaces these six outputs with newly built groups.
	 */
	public Var <TrackGroup> tracks_ref_match = new Var<TrackGroup>("Reference tracks (match)",new TrackGroup(null));
	public Var <TrackGroup> tracks_test_match= new Var<TrackGroup>("Test tracks (match)",new TrackGroup(null));
	public Var <TrackGroup> tracks_ref_no_match= new Var<TrackGroup>("Reference tracks (no match)",new TrackGroup(null));
	public Var <TrackGroup> tracks_test_no_match= new Var<TrackGroup>("Test tracks (no match)",new TrackGroup(null));
	public Var <TrackGroup> tracks_ref_multiple= new Var<TrackGroup>("Reference tracks (multiple match)",new TrackGroup(null));
	public Var <TrackGroup> tracks_test_multiple= new Var<TrackGroup>("Test tracks (multiple match)",new TrackGroup(null));

	@Override
	public void declareInput(VarList inputMap)
	{
		
		inputMap.add("Sequence", sequence);
		inputMap.add("Reference tracks", tracks_ref);
		inputMap.add("Test tracks", tracks_test);
		inputMap.add("Detections", detections);
	
	}

	@Override
	public void declareOutput(VarList outputMap)
	{	
		
		outputMap.add("Reference tracks (match)", tracks_ref_match);
		outputMap.add("Reference tracks (no match)", tracks_ref_no_match);
		outputMap.add("Reference tracks (multiple match)", tracks_ref_multiple);
		outputMap.add("Test tracks (match)", tracks_test_match);
		outputMap.add("Test tracks (no match)", tracks_test_no_match);
		outputMap.add("Test tracks (multiple match)", tracks_test_multiple);
		outputMap.add("Workbook", book);
		outputMap.add("Workbook (details)", book_detail);
	}

	@Override
	public void run() {
		// An existing workbook and sheet are reused, so rows 0 and 1 are overwritten on every run.
		if (book.getValue()==null)
		{
			 book.setValue(new HSSFWorkbook());
		}
		// With this policy getCell on a freshly created row returns a blank cell rather than null,
		// so the setCellValue calls below need no createCell.
		book.getValue().setMissingCellPolicy(Row.CREATE_NULL_AS_BLANK);
    	int row = 0;
    
    	// creating and populating data sheet
    	Workbook wb = book.getValue();
    	String sheetName = "Results";
    	Sheet sheet = wb.getSheet(sheetName);
    	if (sheet == null) sheet = wb.createSheet(sheetName);
    	Row header = sheet.createRow(0);
    	header.getCell(0).setCellValue("nb ref match");
    	header.getCell(1).setCellValue("nb ref no match");
    	header.getCell(2).setCellValue("nb ref multiple match");
    	header.getCell(3).setCellValue("nb test match");
    	header.getCell(4).setCellValue("nb test no match");
    	header.getCell(5).setCellValue("nb test multiple match");
    	row++;
    	
    	
    	
    	if (book_detail.getValue()==null)
		{
			 book_detail.setValue(new HSSFWorkbook());
		}
    	book_detail.getValue().setMissingCellPolicy(Row.CREATE_NULL_AS_BLANK);
    	int row_detail = 0;
      
      	// creating and populating data sheet
      	Workbook wb_detail = book_detail.getValue();
      	String sheetName_detail = "Results";
      	Sheet sheet_detail = wb_detail.getSheet(sheetName_detail);
      	if (sheet_detail == null) sheet_detail = wb_detail.createSheet(sheetName_detail);
      	Row header_detail = sheet_detail.createRow(0);
      	header_detail.getCell(0).setCellValue("nb ref track");
      	header_detail.getCell(1).setCellValue("length");
      	header_detail.getCell(2).setCellValue("% of match");
      	
      	row_detail++;
    	
    	
		//TrackGroup for match test
		TrackGroup TG_matched_test = new  TrackGroup(sequence.getValue());
		// Calls getName on the sequence value, so a null sequence throws a NullPointerException
		// here.
		TG_matched_test.setDescription( sequence.getValue().getName()+"-test-matched");
		
		//TrackGroup for match ref
		TrackGroup TG_matched_ref = new  TrackGroup(sequence.getValue());
		TG_matched_ref.setDescription( sequence.getValue().getName()+"-ref-matched");
		
		//TrackGroup for unmatch ref
		TrackGroup TG_unmatched_ref = new  TrackGroup(sequence.getValue());
		TG_unmatched_ref.setDescription( sequence.getValue().getName()+"-ref-unmatched");
		
		//TrackGroup for unmatch test
		TrackGroup TG_unmatched_test = new  TrackGroup(sequence.getValue());
		TG_unmatched_test.setDescription( sequence.getValue().getName()+"-test-unmatched");
		
		//TrackGroup for many_matched ref
		TrackGroup TG_many_matched_ref = new  TrackGroup(sequence.getValue());
		TG_many_matched_ref.setDescription( sequence.getValue().getName()+"-ref-many-matched");
		
		//TrackGroup for many_matched test
		TrackGroup TG_many_matched_test = new  TrackGroup(sequence.getValue());
		TG_many_matched_test.setDescription( sequence.getValue().getName()+"-test-many-matched");
		
		
	
		
		// get the tracks
		TrackGroup ref = tracks_ref.getValue();
		TrackGroup test = tracks_test.getValue();
		
		ArrayList <TrackSegment> ts_ref = ref.getTrackSegmentList();
		ArrayList <TrackSegment> ts_test = test.getTrackSegmentList();
		
	
	
		DetectionResult detect_ = detections.getValue();
		
		
	
		
		ArrayList<Detection> liste_totale = new ArrayList<Detection>();
		for(int t=0;t<sequence.getValue().getSizeT();t++)
		{
			for (Spot s: detect_.getDetectionsAtT(t))
			{
				// Each spot becomes a new Detection at its mass center, tagged with frame t; the
				// matching below compares these objects, not the spots.
				liste_totale.add( new Detection(s.mass_center.x,s.mass_center.y,s.mass_center.z,t));
			}
		}
		
		
		// Each reference track gets its list before assignment, so the get below never returns
		// null.
		HashMap<TrackSegment,  ArrayList<Detection>>  tracks_ref_w_detections = new HashMap<TrackSegment,  ArrayList<Detection>>();
		
		for(TrackSegment ts:ts_ref)
		{
			ArrayList<Detection> new_liste = new ArrayList<Detection>();
			tracks_ref_w_detections.put(ts, new_liste);
		} 
		
		
		
		
	
		
		double distance_max = max_distance.getValue();
		for(Detection d: liste_totale)
		{
			
			// Placeholder only: min_dist starts at distance_max, so the add below runs only after
			// a real track has replaced it.
			TrackSegment ts_temp= new TrackSegment();
			double min_dist = distance_max;
			int t = d.getT();
			for(TrackSegment ts:ts_ref)
			{
				if(ts.getDetectionAtTime(t)!=null)
				{
					double dist = Math.sqrt( Math.pow(ts.getDetectionAtTime(t).getX()-d.getX(),2) + Math.pow(ts.getDetectionAtTime(t).getY()-d.getY(),2));
					// Strict comparison keeps the earlier track on ties: with tracks A and B both
					// 3 away and a limit of 10, the detection goes to A. Each detection goes to at
					// most one reference track.
					if (dist<min_dist)
					{
						ts_temp = ts;
						min_dist = dist;
					}
				}
				
			}
			if(min_dist<distance_max)
				tracks_ref_w_detections.get(ts_temp).add(d);
		
		}
		
		
		
		HashMap<TrackSegment,  ArrayList<Detection>>  tracks_test_w_detections = new HashMap<TrackSegment,  ArrayList<Detection>>();
		
		for(TrackSegment ts:ts_test)
		{
			ArrayList<Detection> new_liste = new ArrayList<Detection>();
			tracks_test_w_detections.put(ts, new_liste);
		} 
		// Same nearest-track assignment against the test tracks; a detection can sit in one
		// reference list and one test list, and that overlap is what the matching counts.
		for(Detection d: liste_totale)
		{
			TrackSegment ts_temp= new TrackSegment();
			double min_dist = distance_max;
			int t = d.getT();
			for(TrackSegment ts:ts_test)
			{
				if(ts.getDetectionAtTime(t)!=null)
				{
					double dist = Math.sqrt( Math.pow(ts.getDetectionAtTime(t).getX()-d.getX(),2) + Math.pow(ts.getDetectionAtTime(t).getY()-d.getY(),2));
					if (dist<min_dist)
					{
						ts_temp = ts;
						min_dist = dist;
					}
				}
				
			}
			if(min_dist<distance_max)
				tracks_test_w_detections.get(ts_temp).add(d);
		
		}

		
		double threshold = match_percentage.getValue ();
		
		HashMap<TrackSegment,  ArrayList<TrackSegment > >  matching_test_to_ref = new HashMap<TrackSegment, ArrayList<TrackSegment >>();
		for( TrackSegment tsr: ts_ref)
		{
			matching_test_to_ref.put(tsr, new ArrayList<TrackSegment>());
		}
		
		HashMap<TrackSegment, Integer> Ref_ts_with_nb_match_det = new HashMap<TrackSegment, Integer>();
		ArrayList<TrackSegment> tst_matched = new ArrayList<TrackSegment>();
		

		// map from ref --> test
		for( TrackSegment tsr: ts_ref)
		{
			Integer max_match_det = 0;
			for( TrackSegment tst: ts_test)
			{
				int nb_match_det = 0;
				
				for (Detection d: tracks_test_w_detections.get(tst))
				{
					
					// The same Detection objects from liste_totale were put into both maps, so
					// contains finds a shared detection here.
					if (tracks_ref_w_detections.get(tsr).contains(d))
					{
						nb_match_det++;
					}
					
				}
				
				// Largest overlap of this reference track with any single test track, kept for the
				// detail sheet.
				if (nb_match_det>max_match_det)
				{
					max_match_det=nb_match_det;
				}
				
			
				// The share is measured against the test track's list size, not the reference
				// track's. A test track with no assigned detections never matches, since 0 is not
				// above 0.
				if (nb_match_det>threshold*  tracks_test_w_detections.get(tst).size())
				{
					matching_test_to_ref.get(tsr).add(tst);
					// A test track is added once for each reference track it matches, so it may
					// appear here more than once.
					tst_matched.add(tst);
				}
			
			}
			Ref_ts_with_nb_match_det.put(tsr, max_match_det);
		}
		
		
		
		int no_match = 0;
		int match = 0;
		int many_match = 0;
		// calculate the nbr of matches for each category
		
		Iterator<Map.Entry<TrackSegment, ArrayList<TrackSegment>>> it = matching_test_to_ref.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<TrackSegment, ArrayList<TrackSegment>> pairs = it.next();
	        ArrayList <TrackSegment> listeOfTracks = pairs.getValue();
	        if(listeOfTracks.size()==0) // no match
	        {
	        	TrackSegment tsref = pairs.getKey();
	        	
	        	// Output segments are built from copies of the detection lists, so output groups
	        	// do not hold the input TrackSegment objects; the Detection objects inside are
	        	// shared.
	        	ArrayList <Detection > li = new ArrayList<Detection>(tsref.getDetectionList());
	        	TG_unmatched_ref.addTrackSegment(new TrackSegment(li));
	        	no_match++;
	        	
	        	
	        	
	        }
	        if(listeOfTracks.size()==1)
	        {
	        	TrackSegment tsref = pairs.getKey();
	        	
	        	ArrayList <Detection > li = new ArrayList<Detection>(tsref.getDetectionList());
	        	ArrayList <Detection > li2 = new ArrayList<Detection>(listeOfTracks.get(0).getDetectionList());
	        	
	        	TG_matched_ref.addTrackSegment(new TrackSegment(li));
	        	TG_matched_test.addTrackSegment(new TrackSegment(li2));
	        	match++;
	        	
        }
        // The reference track goes to the multiple group and every test track it matched is copied
        // into the multiple test group.
        if(listeOfTracks.size()>1)
        {
        	TrackSegment tsref = pairs.getKey();
        	
        	ArrayList <Detection > li = new ArrayList<Detection>(tsref.getDetectionList());
        	TG_many_matched_ref.addTrackSegment(new TrackSegment(li));
        	for(TrackSegment tst:listeOfTracks)
        	{
        		ArrayList <Detection > li_temp = new ArrayList<Detection>();
        		li_temp.addAll(tst.getDetectionList());
        		TG_many_matched_test.addTrackSegment(new TrackSegment(li_temp));
        		
        	}
        	many_match++;
        }
	        
  
	    }
	    
	   
	    // Test tracks that matched no reference track at all; a test track with any match is kept
	    // out of this group.
	    for( TrackSegment tst: ts_test)
	    {
	    	
	    	
	    	if (tst_matched.contains(tst)==false)
	    	{
	    		ArrayList <Detection > li = new ArrayList<Detection>();
	    		li.addAll(tst.getDetectionList());
	    		TG_unmatched_test.addTrackSegment(new TrackSegment(li));
	    		
	    	}
	    }
		
	    
	    
		
	    
		
        
		tracks_ref_match.setValue(TG_matched_ref);
		tracks_ref_no_match.setValue(TG_unmatched_ref);
		tracks_ref_multiple.setValue(TG_many_matched_ref);
		tracks_test_match.setValue(TG_matched_test);
		tracks_test_no_match.setValue(TG_unmatched_test);
		tracks_test_multiple.setValue(TG_many_matched_test);

		// Row 1 holds the sizes of the six output groups, in the column order of the header.
		Row ro = sheet.createRow(row);
		ro.getCell(0).setCellValue(TG_matched_ref.getTrackSegmentList().size());
		ro.getCell(1).setCellValue(TG_unmatched_ref.getTrackSegmentList().size());
		ro.getCell(2).setCellValue(TG_many_matched_ref.getTrackSegmentList().size());
		ro.getCell(3).setCellValue(TG_matched_test.getTrackSegmentList().size());
		ro.getCell(4).setCellValue(TG_unmatched_test.getTrackSegmentList().size());
		ro.getCell(5).setCellValue(TG_many_matched_test.getTrackSegmentList().size());
		row++;
	    
		    // Detail rows start at row 1, one per reference track in input list order.
		    for(TrackSegment ts:ts_ref)
		    {
		    	Row ro_detail = sheet_detail.createRow(row_detail);
		    	ro_detail.getCell(0).setCellValue(ts.getId());
		    	ro_detail.getCell(1).setCellValue(ts.getDetectionList().size());
		    	
		    	// Writes the integer count of shared detections from the matching loop, not a
		    	// ratio.
		    	ro_detail.getCell(2).setCellValue(Ref_ts_with_nb_match_det.get(ts).intValue());
		    	
		    	
		    	row_detail++;
		    }
		
		
		
	}



	/**
	 * Wraps the group in a SwimmingObject and adds it to Icy's swimming pool later on the Swing
	 * event thread, so it can be called from any thread.
	 */
	public static void sendTracksToPool(final TrackGroup trackGroup, Sequence sequence) 
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				SwimmingObject result =  new SwimmingObject(trackGroup);
				Icy.getMainInterface ().getSwimmingPool ().add (result);
			}
		}
		);
	}
	
	
	/**
	 * Votes among the keys of the map: each detection of tst votes for the key track with the
	 * nearest point in the same frame, and the track with the most votes is returned. Only the
	 * map's keys are read.
	 */
	public static TrackSegment search_for_closest_ref_track( TrackSegment tst,HashMap<TrackSegment,  ArrayList<Detection>>  tracks_w_detections)
	{
		HashMap<TrackSegment, Integer> matched_ref_liste = new HashMap<TrackSegment, Integer>();
		 for(TrackSegment tsr: tracks_w_detections.keySet())
		 {
			 matched_ref_liste.put(tsr, 0);
		 }
		 
		 
		 for (Detection d: tst.getDetectionList())
		 {
			 // Distances here are squared, so the limit of 100000 squared units is a radius of
			 // about 316 units.
			 double min_dist = 100000.;
			 TrackSegment track_ref = null;
		     for(TrackSegment tsr: tracks_w_detections.keySet())
		     {
		    	if(tsr.getDetectionAtTime(d.getT())!=null)
		    	{
		    		double dist = Math.pow(d.getX()-tsr.getDetectionAtTime(d.getT()).getX(),2)+Math.pow(d.getY()-tsr.getDetectionAtTime(d.getT()).getY(),2);
		    		if(dist<min_dist)
		    		{
		    			min_dist = dist;
		    			track_ref = tsr;
		    		}
		    	}
		     }
		     // A detection with no key track present in its frame casts no vote.
		     if(track_ref!=null)
		     {
		    	 int nbm = matched_ref_liste.get(track_ref);
		    	 nbm++;
		    	 matched_ref_liste.put(track_ref, nbm);
		     }
		 }
		 
		 // Strict comparison keeps the first track reached with the top count, in HashMap order;
		 // null is returned when no detection voted.
		 int nbm_max = 0;
		 TrackSegment match = null;
		 for(TrackSegment tsr:matched_ref_liste.keySet())
		 {
			 
			 if(matched_ref_liste.get(tsr)>nbm_max)
			 {
				 nbm_max = matched_ref_liste.get(tsr);
				 match = tsr;
			 }
			 
		 }
		 
		 return match;
		 
	}
	
	
	/**
	 * Returns the mean position of the pixels in the ROI's boolean mask, offset by the ROI
	 * position.
	 */
	public static Point2D getMassCenter2D(ROI2D roi)
    {
        // special case for point ROI
        if (roi instanceof ROI2DPoint) return new Point2D.Double(roi.getBounds2D().getX(), roi.getBounds2D().getY());

        double x = 0d;
        double y = 0d;
        long len = 0;

        // The mask is stored row by row, so off advances in step with i and j and m[off] is the
        // pixel at column i, row j.
        final BooleanMask2D mask = roi.getBooleanMask(true);
        final boolean[] m = mask.mask;
        final int h = mask.bounds.height;
        final int w = mask.bounds.width;

        int off = 0;
        for (int j = 0; j < h; j++)
        {
            for (int i = 0; i < w; i++)
            {
                if (m[off++])
                {
                    x += i;
                    y += j;
                    len++;
                }
            }
        }

        final Point2D pos2d = roi.getPosition2D();
        // An empty mask leaves len at 0, and 0.0 divided by 0 gives NaN for both coordinates.
        return new Point2D.Double (pos2d.getX() + (x / len), pos2d.getY() + (y / len));
    }



	
}
