/*
 * Builds GLPK linear programs in which every table cell is a continuous column and every table
 * equation is a row requiring the coefficient-weighted sum of the cells to equal 0. Only one cell,
 * col, carries an objective coefficient, so solving the program yields how high or how low that
 * cell can go. Each cell is bounded to val minus a share of (val - lb) up to val plus the same
 * share of (ub - val). The share comes from the solved original problem's column value, from the
 * primaries marker or from a tabFactor array. The static entry points first load cspdata and
 * originalProblem into one shared instance and then build a new problem, which is kept in prob.
 * The modify methods reset bounds and objective on a problem already built, so it can be solved
 * again without rebuilding its rows.
 */
package es.selbezo.eett.jcsp;

import static org.gnu.glpk.GLPK.*;
import static org.gnu.glpk.GLPKConstants.*;

import org.gnu.glpk.SWIGTYPE_p_double;
import org.gnu.glpk.SWIGTYPE_p_int;
import org.gnu.glpk.glp_prob;

public class Attacker {

	/**
	 * Set by every static build call through getAttacker; the builders read cell values, bounds,
	 * primaries and the equation matrix from it.
	 */
	CspData cspdata;
	/**
	 * prob is replaced by each build and is the problem handed back; originalProblem, when
	 * non-null, supplies the per-cell share in buildAttackerMip, and the suppression entry points
	 * set it to null.
	 */
	glp_prob prob, originalProblem;
	private static Attacker instance=null;
	
    // auxiliar variables
    int x[];
	
    /**
     * Private, so the shared instance is reachable only through the static entry points below.
     */
    private static Attacker getInstance (){
        
    	// singleton: the single instance is created on the first call and reused afterwards
    	
        if ( instance == null ) {
            instance = new Attacker();
        }
        return instance;
    }
    
    
    private static Attacker getAttacker(glp_prob originalProblem, CspData cspdata) {
    	 
    	 // Overwrites the shared instance's inputs on every call, so it always reflects the most
    	 // recent caller's problem and data.
    	 getInstance().originalProblem = originalProblem;
    	 getInstance().cspdata = cspdata;
    	 
    	 return getInstance();
     }
    
    
    /**
     * Maximizes cell col and gives the same result as buildAttackerUPL.
     */
    public static glp_prob buildAttacker( glp_prob originalProblem, CspData cspdata, int col){    	
    	
    	return getAttacker(originalProblem, cspdata).buildAttackerMip(col, GLP_MAX, originalProblem);
    }
    
    
    
    public static glp_prob buildAttackerUPL( glp_prob originalProblem, CspData cspdata, int col){    	
    	
    	return getAttacker(originalProblem, cspdata).buildAttackerMip(col, GLP_MAX, originalProblem);
    }
    
    
    /**
     * The minimum is obtained inside buildAttackerMip by giving col a coefficient of -1 under a
     * maximizing direction, so the optimum GLPK reports is the negated lowest value.
     */
    public static glp_prob buildAttackerLPL( glp_prob originalProblem, CspData cspdata, int col){    	
    	
    	return getAttacker(originalProblem, cspdata).buildAttackerMip(col, GLP_MIN, originalProblem);
    }
    
    
    /**
     * tabFactor is read from index 1 to ncell and scales each cell's range: factor 0 pins the cell
     * at val, and factor 1 opens it to [lb, ub].
     */
    public static glp_prob buildAttackerSupUPL( Double[] tabFactor, CspData cspdata, int col){   
    	
    	return getAttacker(null, cspdata).buildAttackerSupMIP(col, GLP_MAX, tabFactor);
    }
    
    
    public static glp_prob buildAttackerSupLPL( Double[] tabFactor, CspData cspdata, int col){
    	
    	return getAttacker(null, cspdata).buildAttackerSupMIP(col, GLP_MIN, tabFactor);
    }
    
    
    // MODELO ATACANTE
    private glp_prob buildAttackerMip( int col, int dir, glp_prob originalProblem) {
        
        // A new problem on every call, stored in prob so getProb returns it.
        prob = glp_create_prob();
        int newRow;
        int[] y = new int[1 + cspdata.ncell];
        
        double[] solY= new double[1 + cspdata.ncell];
        double[] rangeToMinus= new double[1 + cspdata.ncell], rangeToPlus= new double[1 + cspdata.ncell];
        SWIGTYPE_p_int iarray;
        SWIGTYPE_p_double darray;
        
        // always maximize; minimization is done through a negative objective coefficient
        glp_set_obj_dir(prob, GLP_MAX);
        
        // create cell-columns from y[1] to y[ncell]
        // column y corresponds to the vector of deviated cells y[1..ncell]	
        for (int i = 1; i <= cspdata.ncell; i++) {
	        
        	// On a fresh problem glp_add_cols returns 1, 2, ... in order, so y[i] equals i; the
        	// bound loop at the end relies on this by addressing columns by i.
        	y[i] = glp_add_cols(prob, 1);	        
	        String name = "y[" + i + "]";
	        glp_set_col_name(prob, y[i], name);
	        
	        glp_set_col_kind(prob, y[i], GLP_CV);
	        
	        // bounds of y are irrelevant
	        glp_set_col_bnds(prob, y[i], GLP_LO, 0.0, 0.0);        
        }


	    // objective function of the model
	    if (dir==GLP_MAX)	 glp_set_obj_coef(prob, y[col], 1.0); // maximize
	    else	 glp_set_obj_coef(prob, y[col], -1.0); // minimize
	    
	    // create gamma-rows from gamma[1] to gamma[neqs]
	    // each row is an equation of the model
	    for (int i = 1; i <= cspdata.neqs; i++) {
         
	        newRow = glp_add_rows(prob, 1);        
	        // ensure that the row has been added correctly
	        if (newRow != glp_get_num_rows(prob)) {
	        
	        	// The caller receives null when GLPK numbers the new row differently, while prob
	        	// still refers to the partly built problem.
	        	System.out.println("Attacker: buildAttackerMIP: Error adding gamma row " + newRow);
	        	return null;
	        }                            
	      
	        // set the name of each row
	        String name = "gamma_" + i;
	        glp_set_row_name(prob, newRow, name);	        
	        // all rows are equality constraints
	        glp_set_row_bnds(prob, newRow, GLP_FX, 0.0, 0.0);
	        // fill in the non-zero coefficients of each row
	        
	        iarray = new_intArray(1 + cspdata.m[i][0]);
	        darray = new_doubleArray(1 + cspdata.m[i][0]);
	        
	        // m[i][0] stores the number of non-zeros of the row; GLPK arrays start at index 1
	        int aux = 1;
	        // Collects the nonzero coefficients of row i in column order; the number found must
	        // equal m[i][0], because glp_set_mat_row takes that value as the length.
	        for (int j = 1; j <= cspdata.ncell; j++) {
	        	
	            if (cspdata.m[i][j] != 0) {
	                
	                intArray_setitem(iarray, aux, j);	               
	                doubleArray_setitem(darray, aux, cspdata.m[i][j]);
	                aux += 1;
	            }
	        }
	        // Row i now states the sum over j of m[i][j] * y[j] = 0, the right-hand side having
	        // been fixed at 0 above.
	        glp_set_mat_row(prob, newRow, cspdata.m[i][0], iarray, darray);
	        delete_intArray(iarray);
	        delete_doubleArray(darray);        	 
        }
        
        // bound each cell by the solution of the original problem, or by the primaries if there is none
        for (int i = 1; i <= cspdata.ncell; i++) {
	        
	        if(originalProblem != null) {
	        	
	        	// Reads the primal value of column i from the last basic solution, so the first
	        	// ncell columns of originalProblem must be the cells in the same order.
	        	solY[i] = glp_get_col_prim(originalProblem, i);
	        
	        } else {
	        	
	        	solY[i] = cspdata.primaries[i];
	        }
        		        	
	        // the lower and upper deviations of the corresponding cell	                    
            rangeToMinus[i] = cspdata.val[i] - cspdata.lb[i];
	        rangeToPlus[i] = cspdata.ub[i] - cspdata.val[i];
	        
            // Equal bounds arise when the share is 0 or both ranges are 0, and GLPK then needs a
            // fixed column. Example: val 100, lb 80, ub 130 and share 0.5 give [90, 115] as
            // GLP_DB, while share 0 gives [100, 100] as GLP_FX.
            if(cspdata.val[i] - rangeToMinus[i] * solY[i] == cspdata.val[i] + rangeToPlus[i] * solY[i]) {
                
            	glp_set_col_bnds(prob, i, GLP_FX, cspdata.val[i] - rangeToMinus[i] * solY[i], 
            			cspdata.val[i] + rangeToPlus[i] * solY[i]);
            
            } else {
            
            	glp_set_col_bnds(prob, i, GLP_DB, cspdata.val[i] - rangeToMinus[i] * solY[i], 
            			cspdata.val[i] + rangeToPlus[i] * solY[i]);
            }
        }
        return prob;
    }
    
    /**
     * Rewrites bounds and objective of an existing prob in place, leaving its rows untouched.
     * Columns are addressed by i, which matches the column order the builders create.
     */
    public static void modifyProb(Double[] tabFactor, CspData cspdata, glp_prob prob, int dir, int col) {
        
        double[] rangeToPlus = new double[1 + cspdata.ncell];
        double[] rangeToMinus = new double[1 + cspdata.ncell];
        
        double lbValue, ubValue;
        
        // update the bounds and objective coefficient of columns y[1] to y[ncell]
        for (int i = 1; i <= cspdata.ncell; i++) {
	        
        	// the lower and upper deviations of the corresponding cell
            rangeToMinus[i] = cspdata.val[i] - cspdata.lb[i];
	        rangeToPlus[i] = cspdata.ub[i] - cspdata.val[i];
	        
	        lbValue = cspdata.val[i] - rangeToMinus[i] * tabFactor[i];
			ubValue = cspdata.val[i] + rangeToPlus[i] * tabFactor[i];
	        
			// si los límites son muy cercanos los aislo para que no se produzcan errores de redondeo
    		if( (ubValue - lbValue) < CspData.ZERO ) {
    			
    			// Pins the cell at its value instead of at the near-equal bounds. Example: share
    			// 0.000001 with ranges 2 and 3 gives a width of 0.000005, which is below 1e-5, so
    			// the bounds become [val, val].
    			lbValue = cspdata.val[i];
    			ubValue = lbValue;
    			glp_set_col_bnds(prob, i, GLP_FX, lbValue, ubValue);    			
    			
    		} else glp_set_col_bnds(prob, i, GLP_DB, lbValue, ubValue);
    		        	
	        // Only col gets a nonzero coefficient, +1 or -1 as in buildAttackerMip. Every other
	        // column is reset to 0, which clears a coefficient left from an earlier target; the
	        // direction is not changed here.
	        if(i == col) {
            
            	if (dir==GLP_MAX) // maximize            
        	    	 glp_set_obj_coef(prob, col, 1.0);
        	    else // minimize	 
        	    	glp_set_obj_coef(prob, col, -1.0);	                
            }  else
            		glp_set_obj_coef(prob, i, 0.0);
        }
    }
    
    
    // MODELO ATACANTE PROBLEMA SUPRESIÓN
    private glp_prob buildAttackerSupMIP( int col, int dir, Double[] tabFactor) {
        
        prob = glp_create_prob();
        int newRow;
        int[] y = new int[1 + cspdata.ncell];
        
        double[] solY= new double[1 + cspdata.ncell];
        double[] rangeToMinus= new double[1 + cspdata.ncell], rangeToPlus= new double[1 + cspdata.ncell];
        SWIGTYPE_p_int iarray;
        SWIGTYPE_p_double darray;
        
        // optimization direction
        glp_set_obj_dir(prob, dir);
        
        // create cell-columns from y[1] to y[ncell]
        // column y corresponds to the vector of deviated cells y[1..ncell]	
        for (int i = 1; i <= cspdata.ncell; i++) {
	        
        	y[i] = glp_add_cols(prob, 1);	        
	        String name = "y[" + i + "]";
	        glp_set_col_name(prob, y[i], name);
	        
	        glp_set_col_kind(prob, y[i], GLP_CV);
	        
	        // bounds of y are irrelevant
	        glp_set_col_bnds(prob, y[i], GLP_LO, 0.0, 0.0);        
        }
    
	        
	    // objective function of the model
	    glp_set_obj_coef(prob, y[col], 1.0); 
	    
	    // create rows from M_1 to M_neqs
	    // each row is an equation of the model
	    for (int i = 1; i <= cspdata.neqs; i++) {
	        
	        // Unlike buildAttackerMip, the returned row number is not compared with the row count.
	        newRow = glp_add_rows(prob, 1);        
	        
	        // set the name of each row
	        String name = "M_" + i;
	        glp_set_row_name(prob, newRow, name);	        
	        // all rows are equality constraints
	        glp_set_row_bnds(prob, newRow, GLP_FX, 0.0, 0.0);
	        // fill in the non-zero coefficients of each row
	        
	        iarray = new_intArray(1 + cspdata.m[i][0]);
	        darray = new_doubleArray(1 + cspdata.m[i][0]);
	        
	        // m[i][0] stores the number of non-zeros of the row; GLPK arrays start at index 1
	        int aux = 1;
	        for (int j = 1; j <= cspdata.ncell; j++) {
	        	
	            if (cspdata.m[i][j] != 0) {
	                
	                intArray_setitem(iarray, aux, j);	               
	                doubleArray_setitem(darray, aux, cspdata.m[i][j]);
	                aux += 1;
	            }
	        }
	        glp_set_mat_row(prob, newRow, cspdata.m[i][0], iarray, darray);
	        delete_intArray(iarray);
	        delete_doubleArray(darray);        	 
        }
        
        // bound each cell according to the given factors
        for (int i = 1; i <= cspdata.ncell; i++) {
	        
        	// the lower and upper deviations of the corresponding cell
        	solY[i] = tabFactor[i];
            rangeToMinus[i] = cspdata.val[i] - cspdata.lb[i];
	        rangeToPlus[i] = cspdata.ub[i] - cspdata.val[i];
	        
            // Same bounds rule as buildAttackerMip, with the share taken directly from tabFactor.
            if(cspdata.val[i] - rangeToMinus[i] * solY[i] == cspdata.val[i] + rangeToPlus[i] * solY[i]) {
                
            	glp_set_col_bnds(prob, i, GLP_FX, cspdata.val[i] - rangeToMinus[i] * solY[i], 
            			cspdata.val[i] + rangeToPlus[i] * solY[i]);
            
            } else {
            
            	glp_set_col_bnds(prob, i, GLP_DB, cspdata.val[i] - rangeToMinus[i] * solY[i], 
            			cspdata.val[i] + rangeToPlus[i] * solY[i]);
            }
        }

        return prob;
    }
    
    /**
     * Retargets a problem built by buildAttackerSupMIP: coefficient 1 on col and 0 elsewhere, the
     * direction kept from the build, and bounds recomputed from tabFactor with an exact equality
     * test rather than the 1e-5 width test in modifyProb.
     */
    public static void modifySuppressionProblem(Double[] tabFactor, CspData cspdata, int col, glp_prob prob) {
        
        double[] solY = new double[1 + cspdata.ncell];
        double[] rangeToPlus = new double[1 + cspdata.ncell];
        double[] rangeToMinus = new double[1 + cspdata.ncell];
        
        // column y corresponds to the vector of deviated cells y[1..ncell]
        for (int i = 1; i <= cspdata.ncell; i++) {
	        
        	if(i == col) glp_set_obj_coef(prob, i, 1.0);
        	else glp_set_obj_coef(prob, i, 0.0);
            
            solY[i] = tabFactor[i];
        		        	
	        // the lower and upper deviations of the corresponding cell
            rangeToMinus[i] = cspdata.val[i] - cspdata.lb[i];
	        rangeToPlus[i] = cspdata.ub[i] - cspdata.val[i];
	        
            if(cspdata.val[i] - rangeToMinus[i] * solY[i] == cspdata.val[i] + rangeToPlus[i] * solY[i]) {
                
            	glp_set_col_bnds(prob, i, GLP_FX, cspdata.val[i] - rangeToMinus[i] * solY[i], 
            			cspdata.val[i] + rangeToPlus[i] * solY[i]);
            
            } else {
            
            	glp_set_col_bnds(prob, i, GLP_DB, cspdata.val[i] - rangeToMinus[i] * solY[i], 
            			cspdata.val[i] + rangeToPlus[i] * solY[i]);
            }
        }
    }
	
    
    /**
     * Returns the problem from the latest build on this instance; a later build replaces it.
     */
    public glp_prob getProb(){
    	
    	return prob;
    }

}
