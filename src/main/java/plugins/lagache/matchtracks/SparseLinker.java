package plugins.lagache.matchtracks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import plugins.fab.trackmanager.TrackSegment;

/**
 * Class responsible to find the most likely links between two lists of
 * Particles given two lists of Particles, a cost matrix, and an alternative
 * costs vector. The class is responsible for telling which element in list1
 * corresponds to what in list2 depending on the least costing overall solution.
 * 
 */
public class SparseLinker {
	/*
	 * MEMBERS
	 */

	/** already linked Particles elements */
	private Map<TrackSegment, TrackSegment> assignments;

	/** assignment linking costs */
	private Map<TrackSegment, Double> costs;

	
    /** creator of the sparse cost matrix and of the alternative costs */
    private final SparseLinkingCostMatrixCreator costMatrixCreator;

	public SparseLinker(SparseLinkingCostMatrixCreator costMatrixCreator) {
		this.costMatrixCreator=costMatrixCreator;
	}

	public Map<TrackSegment, TrackSegment> getResult() {
		return assignments;
	}

	/**
	 * @return the linking cost of each assigned source
	 */
	public Map<TrackSegment, Double> getAssignmentCosts() {
		return costs;
	}

	

    /** Link particles in the lists by matching the most probable ones
      * @return true if success false otherwise
      */
    		public boolean process() {
    	
    	        // Retrieve the cost matrix from the creator
    			SparseCostMatrix tl=costMatrixCreator.getResult();
    			
    			List<TrackSegment> matrixRows = costMatrixCreator.getSourceList();
    			// destination ids
    			List<TrackSegment> matrixCols = costMatrixCreator.getTargetList();


    		    // With no sources or targets both result maps are empty and immutable.
    		    if (matrixCols.size()==0 || matrixRows.size()==0) {
	
    		        assignments=Collections.emptyMap();
    		        costs=Collections.emptyMap();
    		        return true;
    		    }
    			int nCols=tl.getNCols();
    			int nRows=tl.getNRows();
    			/*
    			 * ALTERNATIVE COSTS (STARS)
    			 */

    		    // add the alternative cost row
    		    double cctr[]=new double[nRows];
    		    int kktr[]=new int[nRows];

    		    // Diagonal block of alternative costs: row i may be left unlinked at its own
    		    // alternative cost.
    		    for (int i=0;i<nRows;i++) {
    		    	kktr[i]=i;
    		    	cctr[i]=costMatrixCreator.getAlternativeCostForSource(matrixRows.get(i));
    		    }
    		    int numbertr[]=new int[nRows];
    		    Arrays.fill(numbertr, 1);
    		    SparseCostMatrix tr=new SparseCostMatrix(cctr,kktr,numbertr,nRows);
    		    /*
    		     * ALTERNATIVE COSTS (COLUMNS)
    		     */

    		    double ccbl[]=new double[nCols];
    		    int kkbl[]=new int[nCols];

    		    // Column alternatives: target i may remain without a predecessor.
    		    for (int i=0;i<kkbl.length;i++) {
    		    	kkbl[i]=i;
    		    	ccbl[i]=costMatrixCreator.getAlternativeCostForTarget(matrixCols.get(i));
    		    }
    		    int numberbl[]=new int[nCols];
    		    Arrays.fill(numberbl, 1);
    		    SparseCostMatrix bl=new SparseCostMatrix(ccbl,kkbl,numberbl,nCols);

    		    /*
    		     * LOWER RIGHT CORNER
    		     */
    		    double minCost=Math.min(min(ccbl), min(cctr));
    		    SparseCostMatrix br=tl.transpose();
    		    br.fillWith(minCost);
    		    /*
    		     * Full cost matrix assembly
    		     */
    		    SparseCostMatrix full=tl.hcat(tr).vcat(bl.hcat(br));
    		         
    		    // solve the assignment problem
    		    
    		    LAPJV solver=new LAPJV(full);
    		    solver.process();
    		    int assgn[]=solver.getResult();


    		    assignments= new HashMap<TrackSegment, TrackSegment>();
    		    costs=new HashMap<TrackSegment, Double>();

    		    // keep the assignments between real sources and targets
    		    for (int i=0;i<assgn.length;i++) {
    	
    		        int j=assgn[i];

    		        // Indices beyond the real rows or columns are alternative choices and give no
    		        // link.
    		        if (i<matrixRows.size() && j<matrixCols.size()) {
    		            // not alternatives
    		            TrackSegment source=matrixRows.get(i);
    		            TrackSegment target=matrixCols.get(j);
  
    		            assignments.put(source, target);

    		            // Infinity is used when the entry is absent from the sparse matrix.
    		            double cost=full.get(i, j,Double.POSITIVE_INFINITY);
    		            costs.put(source, cost);
    		        }
    		    }

    		    return true;
    		}


	
    public double min(double[] input) {
        // On an empty array this returns Double.MIN_VALUE, the smallest positive double, not a
        // negative value.
        if (input.length==0) return Double.MIN_VALUE;
        // Sorts the caller's array in place.
        Arrays.sort(input);

        return input[0];
    }

}
