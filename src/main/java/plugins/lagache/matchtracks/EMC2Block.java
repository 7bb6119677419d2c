/*
 * Links track segments across time gaps and joins each linked chain into one track, filling each
 * gap with estimated positions. For every frame it fits a thin-plate spline on detections seen in
 * consecutive frames. Through these fits it carries the last positions of ended segments forward
 * and the first positions of starting segments backward. The two per-frame position tables feed a
 * sparse cost-matrix builder and a linear assignment linker. The linker's source-to-target map is
 * then walked frame by frame to grow chains. run copies block inputs into static fields that
 * project_tracks and the position builders read, so those fields must be set before project_tracks
 * runs.
 */
package plugins.lagache.matchtracks;

import icy.plugin.abstract_.Plugin;
import icy.plugin.interface_.PluginBundled;
import icy.system.profile.Chronometer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import plugins.adufour.blocks.lang.Block;
import plugins.adufour.blocks.util.VarList;
import plugins.adufour.vars.lang.Var;
import plugins.adufour.vars.lang.VarBoolean;
import plugins.adufour.vars.lang.VarDouble;
import plugins.adufour.vars.lang.VarInteger;
import plugins.fab.trackmanager.TrackGroup;
import plugins.fab.trackmanager.TrackSegment;
import plugins.nchenouard.spot.Detection;

/** 
 * Block that concatenates track segments into longer tracks, bridging gaps
 * with positions projected through thin-plate spline motion mappings.
 */
public class  EMC2Block extends Plugin implements Block, PluginBundled  {

	/**
	 * Segments to link; linking overwrites each segment's id with its index in the group's list.
	 */
	public Var<TrackGroup> tracks_in= new Var<TrackGroup>("Tracks (input)", new TrackGroup(null));
	
        /**
         * Replaced on each run by a new group holding one concatenated track per chain.
         */
        public Var<TrackGroup> tracks_out= new Var<TrackGroup>("Tracks (output)", new TrackGroup(null));
	
	
	
	/**
	 * Caps how many detection pairs fit each per-frame spline; run copies it into the static
	 * nb_fiducials.
	 */
	public VarInteger max_nb_fiducials = new VarInteger("Max. number of fiducials",100);
	
	/**
	 * A link is accepted only when the closest projected distance is strictly below this value.
	 */
	public VarDouble Threshold = new VarDouble("Max. distance for track concatenation", 10);
	
	/**
	 * Passed unchanged to the cost-matrix creator.
	 */
	public VarInteger time_window = new VarInteger("Max. time window for track concatenation",200);
	
	/**
	 * run copies this into the static alternative_cost_factor, which project_tracks hands to the
	 * cost-matrix creator.
	 */
	public VarDouble cost_factor = new VarDouble("Alternative cost factor (for JV linear association)",1.05);
	
	/**
	 * When true, carried positions stay fixed across frames instead of being mapped through
	 * splines.
	 */
	public VarBoolean nomotion=new VarBoolean("No motion correction", false);
	
	@Override
	public void declareInput(VarList inputMap) {
		
		inputMap.add("Tracks (input)", tracks_in);
		
		inputMap.add("Max. number of fiducials", max_nb_fiducials);
		
		inputMap.add("Max. distance for tracks linking", Threshold);
		
		inputMap.add("Max. time window for tracks linking",time_window);
		
		inputMap.add("Alternative cost factor", cost_factor);
		
		inputMap.add("No motion correction for global linking", nomotion);
	}

	@Override
	public void declareOutput(VarList outputMap) {
		outputMap.add("Tracks (output)", tracks_out);
		
	}
	
	/**
	 * Shared by all instances; the default is replaced by the block input on each run before
	 * forward_end_computation and backward_start_computation read it.
	 */
	static Integer nb_fiducials = 300;
	
	static double alternative_cost_factor = 1.05;
	
	/**
	 * Fixed value handed to the cost-matrix creator along with the alternative cost factor.
	 */
	static double percentile = 0.9;
	
		
	@Override
    /**
     * run the algorithm
     */
    public void run() {
	// parameters
	alternative_cost_factor=cost_factor.getValue();	
            
	
		Chronometer chrono = new Chronometer("Chrono");
		
        
		// Must be set before project_tracks, because the position builders read this static field
		// rather than the nb_fiducials argument.
		nb_fiducials=max_nb_fiducials.getValue();
	    TrackGroup group=tracks_in.getValue();   
	       
		// Returns one concatenated segment per chain of linked segments.
		ArrayList<TrackSegment> projected_tracks=	project_tracks(nb_fiducials,Threshold.getValue(), time_window.getValue(),nomotion.getValue(),group);
	    
	    TrackGroup TG=new TrackGroup(null);
	    TG.setDescription("linked tracks");
	    for(TrackSegment ts:projected_tracks)
		TG.addTrackSegment(ts); 
	    tracks_out.setValue(TG);
	           
        // Time
        System.out.println("Time for track projection block");
		// Prints the time elapsed since the chronometer was created at the start of run.
		chrono.displayInSeconds();
    }

	
	
	/**
	 * Minimal distance between the projected end of ts1 and the projected
	 * start of ts2 over the gap between them
	 * 
	 * @param ts1
	 *            preceding TrackSegment
	 * @param ts2
	 *            following TrackSegment
	 * @param threshold
	 *            maximum distance for linking
	 * @param numT
	 *            number of stored times
	 * @param initial_time
	 *            first stored time
	 * @return min_distance, or Double.MAX_VALUE if not below threshold
	 */
        
        
	public static double compute_shortest_distance(TrackSegment ts1, TrackSegment ts2, ArrayList<HashMap<TrackSegment, double[]> > backward_start, ArrayList<HashMap<TrackSegment, double[]> > forward_end, double threshold, int numT, int initial_time)
	{
	    // Starting above threshold means a pair with no gap frames is rejected: when last_time_1
	    // equals ini_time_2 the loop never runs and Double.MAX_VALUE is returned.
	    double min_distance = (threshold + 1);
	  
	   int last_time_1 = ts1.getLastDetection().getT();
	   int ini_time_2 = ts2.getFirstDetection().getT();
	   
	   // A segment that starts before ts1 ends cannot follow it.
	   if(last_time_1>ini_time_2)
	   return Double.MAX_VALUE;
	   
	  // At each frame from ts1's end up to just before ts2's start, the forward-carried end of ts1
	  // is compared with the backward-carried start of ts2. For example, with threshold 10 and
	  // distances 12 then 7, the result is 7.
	  for (int t = last_time_1; t < ini_time_2; t++) {
	   // forward_end is indexed from 0 at initial_time, as in createVirtualDetections.
	   double[] pos_last_t = forward_end.get(t - initial_time).get(ts1);
	   // Entries are stored from last_time down, so the list index for time t counts back from the
	   // end; numT is the number of stored times.
	   double[] pos_ini_t = backward_start.get(numT - 1 - (t - initial_time)).get(ts2);
	   // Planar distance using x and y only.
	   double temp = Math.sqrt(Math.pow(pos_last_t[0] - pos_ini_t[0], 2)+ Math.pow(pos_last_t[1] - pos_ini_t[1], 2));
	   if (temp < min_distance)
	    min_distance = temp;
	  }

	  // Strict comparison, so a distance equal to threshold is rejected.
	  if (min_distance < threshold)
	   return min_distance;
	     else
	   return Double.MAX_VALUE;
	 }
	
	
	
	/**
	 * Linear scan using equals; returns the first matching key in the map's iteration order, or
	 * null when the value is absent.
	 */
	public static Integer getKeyFromValue(Map<Integer, TrackSegment> hm, TrackSegment value) {
    for (Integer o : hm.keySet()) {
      if (hm.get(o).equals(value)) {
        return o;
      }
    }
    return null;
	}
	
	
	
	
	
/**
 * Builds one map per frame from initial_time to last_time, at list index t - initial_time. Each
 * map holds the last position of every segment that has ended by frame t, carried to that frame.
 */
public static ArrayList<HashMap<TrackSegment, double[]> > forward_end_computation(int initial_time, int last_time, ArrayList<TrackSegment> ts_liste, boolean nomotion){

  ArrayList<HashMap<TrackSegment, double[]> > forward_end=new ArrayList<HashMap<TrackSegment, double[]>>();
  
  for(int t=initial_time; t<last_time+1; t++){
  // creation d'un tableau contenant les dernieres position de chaque track segment
  HashMap<TrackSegment, double[]> forward_end_t= new HashMap<TrackSegment, double[]>();
   
   // creation d'un tableau contenant les detection et sa projection par le mapping
   HashMap<Detection, Detection> coupled_detections_forward = new HashMap<Detection, Detection>();
    
    for(TrackSegment ts:ts_liste){ 
    
      // A segment ending at t enters with its real last position; it cannot be in the previous
      // frame's map, so the mapped entries added below never overwrite it.
      if(ts.getLastDetection().getT()==t){
	double[] pt_last= {ts.getLastDetection().getX(), ts.getLastDetection().getY()};
	forward_end_t.put(ts, pt_last);
      }
      
      Detection d1= ts.getDetectionAtTime(t);
      Detection d2= ts.getDetectionAtTime(t+1);
      
     // Pairs each detection at t with the same segment's detection at t+1; these pairs are the
     // spline fiducials for this frame.
     if(d1!=null & d2!=null)
      coupled_detections_forward.put(d1,d2);   
    }
    
    //creation des mapping
	ThinPlateR2LogRSplineKernelTransform TPST_forward;
    if(nomotion)
	{
	    // With no motion, ended positions are copied unchanged.
	    if(forward_end.size()>0)
	{
	// Without motion, each carried position is reused as is, so a segment keeps its last position
	// in every later frame.
	HashMap<TrackSegment, double[]> forward_end_t_1 = forward_end.get(forward_end.size()-1);
	Set<TrackSegment> cles = forward_end_t_1.keySet();
	Iterator<TrackSegment> it = cles.iterator();
	while (it.hasNext()){
	TrackSegment ts= it.next(); 
	
	double[] pt_last = forward_end_t_1.get(ts);
	forward_end_t.put(ts,pt_last);
	}
	}

	forward_end.add(forward_end_t);
	}
    else
    {
	// At most nb_fiducials pairs are used, taken in HashMap iteration order, so which pairs are
	// kept is not fixed. For example, 300 pairs with a cap of 100 keep the first 100 iterated.
	int size = Math.min(nb_fiducials, coupled_detections_forward.size());
    // When there are no pairs, this transform built without points is the one applied below.
    TPST_forward = new ThinPlateR2LogRSplineKernelTransform(2);
 
    if(size>0){
	
    double[][] srcPts = new double[2][size];
    double[][] tgtPts = new double[2][size];
    
    int i=0;
    for(Detection d : coupled_detections_forward.keySet()){
    if(i<size){
    srcPts[0][i]=d.getX();
    srcPts[1][i]=d.getY();
    tgtPts[0][i]=coupled_detections_forward.get(d).getX();
    tgtPts[1][i]=coupled_detections_forward.get(d).getY();
    i++;
    }
    }

    TPST_forward = new ThinPlateR2LogRSplineKernelTransform(2,srcPts,tgtPts);
    // Fits the spline coefficients to the fiducial pairs before apply is called.
    TPST_forward.solve();
    
    }

  // The mapping fitted on moves from t to t+1 is applied to the positions stored for the previous
  // frame to give this frame's entries. On the first frame there is no previous map, so only
  // segments ending there are stored.
  if(forward_end.size()>0){
    HashMap<TrackSegment, double[]> forward_end_t_1 = forward_end.get(forward_end.size()-1);
 
    Set<TrackSegment> cles = forward_end_t_1.keySet();
	Iterator<TrackSegment> it = cles.iterator();
	while (it.hasNext()){
	TrackSegment ts= it.next(); 
	double[] pt_last_old = forward_end_t_1.get(ts);
	double[] pt_last_new = TPST_forward.apply(pt_last_old);
	forward_end_t.put(ts, pt_last_new);
	}
    }
    forward_end.add(forward_end_t);
	
    }	
    }
    return forward_end;
}



/**
 * Maps are added from last_time downward, so index 0 is last_time and frame t sits at last_time -
 * t. Each map holds the first position of every segment starting at or after t, carried back to t.
 */
public static ArrayList<HashMap<TrackSegment, double[]> > backward_start_computation(int initial_time, int last_time, ArrayList<TrackSegment> ts_liste, boolean nomotion){
 
  ArrayList<HashMap<TrackSegment, double[]> > backward_start=new ArrayList<HashMap<TrackSegment, double[]>>();
  
  for(int t=last_time; t>initial_time-1; t--){
    HashMap<TrackSegment, double[]> backward_start_t = new HashMap<TrackSegment, double[]>(); 
    HashMap<Detection, Detection> coupled_detections_backward = new HashMap<Detection, Detection>();
    
    for(TrackSegment ts:ts_liste){
    if(ts.getFirstDetection().getT()==t){
      double[] pt_ini= {ts.getFirstDetection().getX(),ts.getFirstDetection().getY()};
      backward_start_t.put(ts, pt_ini);
    }
    
    // Pairs each detection at t with the same segment's detection at t-1, so the spline maps
    // positions one frame back.
    Detection d2= ts.getDetectionAtTime(t);
    Detection d1= ts.getDetectionAtTime(t-1);
      
     if(d1!=null & d2!=null)
      coupled_detections_backward.put(d2,d1);
    
    }
	
	 if(nomotion)
	{
	    if(backward_start.size()>0)
	{
	HashMap<TrackSegment, double[]> backward_start_t_p_1 = backward_start.get(backward_start.size()-1);
	Set<TrackSegment> cles = backward_start_t_p_1.keySet();
	Iterator<TrackSegment> it = cles.iterator();
	while (it.hasNext()){
	TrackSegment ts= it.next(); 
	double[] pt_ini = backward_start_t_p_1.get(ts);
	backward_start_t.put(ts,pt_ini);
	}
	}
	backward_start.add(backward_start_t);
	}
	 else
	{
	 // As in the forward pass, the kept pairs depend on HashMap iteration order.
	 int size = Math.min(nb_fiducials, coupled_detections_backward.size());
    ThinPlateR2LogRSplineKernelTransform TPST_backward= new ThinPlateR2LogRSplineKernelTransform(2);
    
    if(size>0){

   
    double[][] srcPts = new double[2][size];
    double[][] tgtPts = new double[2][size];
    
    int i=0;
    for(Detection d : coupled_detections_backward.keySet()){
    if(i<size){
    srcPts[0][i]=d.getX();
    srcPts[1][i]=d.getY();
    tgtPts[0][i]=coupled_detections_backward.get(d).getX();
    tgtPts[1][i]=coupled_detections_backward.get(d).getY();
    i++;
    }
    }
    TPST_backward = new ThinPlateR2LogRSplineKernelTransform(2,srcPts,tgtPts);
    TPST_backward.solve();

    }
	    	
	 // The mapping fitted on moves from t to t-1 is applied to the positions stored for frame t+1.
	 if(backward_start.size()>0){
	HashMap<TrackSegment, double[]> backward_start_t_p_1 = backward_start.get(backward_start.size()-1);
    Set<TrackSegment> cles = backward_start_t_p_1.keySet();
	Iterator<TrackSegment> it = cles.iterator();
	while (it.hasNext()){
	TrackSegment ts= it.next(); 
	double[] pt_ini_old = backward_start_t_p_1.get(ts);
	double[] pt_ini_new = TPST_backward.apply(pt_ini_old);
	backward_start_t.put(ts, pt_ini_new);
	}
	}
	backward_start.add(backward_start_t);
	}	
    }
    
    return backward_start;
}



/**
 * The nb_fiducials argument is not passed on; both position builders read the static field that
 * run sets.
 */
public static ArrayList<TrackSegment>  project_tracks(int nb_fiducials, double threshold, Integer time_window, Boolean nomotion, TrackGroup group) {
	/* links the track segments of the group and concatenates the linked
	 * segments into single tracks, with virtual detections in the gaps */
    ArrayList<TrackSegment> ts_liste = group.getTrackSegmentList();
    ArrayList<TrackSegment> projected_tracks = new ArrayList<TrackSegment>();
 
    int last_time=0;
    int initial_time=Integer.MAX_VALUE;
    
    HashMap<Integer, TrackSegment> ordered_ts = new HashMap<Integer, TrackSegment>();
    int j = 0;
    for(TrackSegment ts : ts_liste){
	// Ids are reassigned to list indices, and ordered_ts keys match them.
	ts.setId(j);
	ordered_ts.put(j, ts);
	j++;
	// The frame range runs from the earliest first detection to the latest last detection over all
	// segments.
	if(ts.getLastDetection().getT()>last_time)
	    last_time=ts.getLastDetection().getT();
	if(ts.getFirstDetection().getT()<initial_time)
	    initial_time=ts.getFirstDetection().getT();
    }
    
    
        
    ArrayList<HashMap<TrackSegment, double[]> > forward_end = forward_end_computation(initial_time, last_time, ts_liste, nomotion);
    
    ArrayList<HashMap<TrackSegment, double[]> > backward_start = backward_start_computation(initial_time, last_time, ts_liste, nomotion);
    
    SparseLinkingCostMatrixCreator SLCMC = new SparseLinkingCostMatrixCreator(ts_liste, ts_liste, backward_start, forward_end, threshold, time_window, alternative_cost_factor, percentile, initial_time, last_time);
    // Must run before SparseLinker is built, because the linker reads this creator's result and
    // lists.
    SLCMC.process();
    

    SparseLinker SL=new SparseLinker(SLCMC);
    SL.process();

    // Maps a source segment to the segment linked after it.
    Map<TrackSegment, TrackSegment> M = SL.getResult();
    // ajout des proj tracks
		    
    ArrayList<ArrayList<TrackSegment>> neuron_liste = new ArrayList<ArrayList<TrackSegment>>();
    ArrayList<ArrayList<TrackSegment>> neuron_liste_dispo = new ArrayList<ArrayList<TrackSegment>>();
    
    
    // Sweeping frames in order means a predecessor's chain already exists when its successor's
    // start frame is reached.
    for(int t=initial_time; t<last_time+1; t++){
    	neuron_liste_dispo.clear();
    	
    	// A chain is available at t only if its last segment ended before t, so segments within a
    	// chain never overlap in time.
    	for(ArrayList<TrackSegment> n:neuron_liste){   // regarde les segments se termine avant t
    		if(n.size()==0)
    			neuron_liste_dispo.add(n);
    		else{
    	    		int liste_size=n.size();
    					    	    		
    	    		if(n.get(liste_size-1).getLastDetection().getT()<t)
    	    			neuron_liste_dispo.add(n);
    	    	}
    	}
    		
    	for(TrackSegment ts : ts_liste){
	    	if(ts.getFirstDetection().getT()==t){
	    	boolean linked=false;
	    	TrackSegment previous_ts = null;
	    		    
	    		    
	    		for(TrackSegment ts_prev : ts_liste){
		    		// Reference comparison; this scans every segment for each start, so the work
		    		// grows with the square of the segment count.
		    		if(M.get(ts_prev)==ts) 	{
		    			linked=true;
		    		    previous_ts=ts_prev;
		    			break;
		    		}
	    		}
	    		// A segment with no predecessor in M starts a new chain.
	    		if(!linked){
	    		    // Ajout ts comme nouveau track
	    			ArrayList<TrackSegment> tracks = new ArrayList<TrackSegment>();
	    			tracks.add(ts);
	    			neuron_liste.add(tracks);  		    	
	    		}
	    		else{
	    			// A linked segment is appended to the available chain that holds its
	    			// predecessor.
	    			for(ArrayList<TrackSegment> n:neuron_liste_dispo){
	    				if(n.contains(previous_ts)){
	    					// Ajout ts juste apres
	    			    	n.add(ts);
                            break;
	    			    }
	    			}
	    		}
	    	}
    	}
    }
    		
    for(ArrayList<TrackSegment> n : neuron_liste){
    	
    	ArrayList<Detection> liste_globale=new ArrayList<Detection>();
    	
    	// Each chain's detections are concatenated in order, with virtual detections inserted
    	// between consecutive segments.
    	for(int k=0; k<n.size(); k++){
    	TrackSegment ts1 = n.get(k);    	
    	liste_globale.addAll(ts1.getDetectionList());
    	
    	if(k+1<n.size()){
    		TrackSegment ts2 = n.get(k+1);
    		liste_globale.addAll(createVirtualDetections(ts1,ts2,forward_end,initial_time));
    		}
    	}
    	TrackSegment t = new TrackSegment(liste_globale);
    	
    	projected_tracks.add(t);
    	
    	}
    
    
    return(projected_tracks);
}

public static ArrayList<Detection> createVirtualDetections(TrackSegment ts1, TrackSegment ts2, ArrayList<HashMap<TrackSegment, double[]> > forward_end, int initial_time) {
    
    ArrayList<Detection> vts = new ArrayList<Detection>();
    
    Detection detectionStart = ts1.getLastDetection();         
    Detection detectionEnd = ts2.getFirstDetection();  
        
    // Covers only the frames strictly between the two segments. For example, ts1 ending at 5 and
    // ts2 starting at 8 give virtual detections at 6 and 7, while adjacent frames give none.
    for(int t=detectionStart.getT()+1; t<detectionEnd.getT(); t++){
	// Reads ts1's forward-carried end position, which is present in every frame map after ts1's
	// last frame.
	double[] pos_last_t = forward_end.get(t-initial_time).get(ts1);
	// z is set to 0 and the detection type to 2.
	Detection detect = new Detection(pos_last_t[0], pos_last_t[1],0,t);
	detect.setDetectionType(2);
	vts.add(detect);
    }
    
    return vts;
}


 /**
  * Names EMC2 as the main plugin for this bundled block.
  */
 public String getMainPluginClassName() 
 
  { return EMC2.class.getName();
    
    }
 
 }
