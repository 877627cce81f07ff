/*
 * Holds one table's data for the protection models: integer cell values with lower and upper
 * bounds, protection levels, primary markers and the equation matrix. Attacker reads these from
 * index 1 upward. This class only declares the arrays, and getInstance hands out one shared
 * object, so every caller works on the same data.
 */
package es.selbezo.eett.jcsp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CspData {
	
	// constantes
    public static final double ZERO = 1e-5;		// MINIMUM NON-ZERO ALLOWED COEFFICIENT IN THE EQUATION SYSTEMS
    public static final double ZEROABS = 1e-11;	// MINIMUM ABSOLUTE NON-ZERO
    public static final double EPSYLON= 1.0;	// VALUE FOR EPSYLON
    public static final double UMBRAL= 0.499999;	// VALUE FOR THE PERMITTED DEVIATIONS AND THRESHOLD RULES
    public static final double SLIDE	= 1.0E-4;	// SAFE SPACE SIZE IN LPLS OR UPLS PROBLEMS
    /**
     * Not final, so the time limit can be changed at run time and every user sees the change.
     */
    public static int T_LIMIT = 2000000; // TIME LIMIT FOR THE MODEL EXECUTION
		
    public static final int TYPE_CB = 0;		//CB FORMAT TYPE
    public static final int TYPE_BC = 1;		//BC FORMAT TYPE
    public static final int TYPE_HEUR = 2;		//HEUR FORMAT TYPE
		
    public static final int CLEAN_ITERATIONS_NUMBER = 2;
    
    int pos[];
    int w[];
    int val[]; // cell values for variables [1,ncell]
    char status[];  // status for each entry in the general equation
    double ub[]; //uppper bound
    double lb[]; //lower bound    
    double upl[];    // upper protection levels received 
    double lpl[];    // lower protection levels received
    double spl[]; //supression level
    int zeros[]; //ZEROS VECTOR
    /**
     * Attacker uses each entry directly as a bound share: 1 opens the cell to [lb, ub], and 0
     * fixes it at val.
     */
    int primaries[]; // ARRAY, IS 1 IF THE COORESPONDING POSITION IS PRIMARY
    List<Integer> primaryList, removedCols;
    double b[]; // results (b-vector) for equations
    ArrayList<String> hashVars; // vector mapping real vars with internal numbering
    Map <String,String> removedHashVars = null;
    
    int ncell;		// number of cells == number of columns
    int nzeros;	
    int neqs;		// number of equations
    /**
     * Row i, from 1 to neqs, keeps its count of nonzero coefficients in m[i][0] and the
     * coefficient for cell j in m[i][j]; Attacker passes that count to GLPK as the row length.
     */
    int m[][];		// matrix of coefficients 
    int listEqPos[][]; // equations related to each variable
    int listEqCoef[][]; // coefficients related to each variable
    int nPrimaries;
    double sumPrimaries;
    
    // singleton
    private static CspData instance;
    
    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static CspData getInstance()
    {
    	if ( instance == null )
    	{
    		instance = new CspData();
    	}
    	
        return instance;
        
    }
}
