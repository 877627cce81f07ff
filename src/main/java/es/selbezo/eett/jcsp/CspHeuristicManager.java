/*
 * Finds an initial set of suppressed cells for a table and then prunes it. initialHeuristic either
 * reads the set from a .heur file or builds it by solving, for each primary cell, a linear problem
 * in which cells may move up or down within their bounds while every table equation still nets to
 * zero; any cell that has to move is marked suppressed. It then builds the two attacker problems
 * once and tries to unsuppress each secondary cell in turn. A removal is kept only if the row
 * constraints of cspProblem and every primary's protection levels still hold. Shared state lives
 * in the CspData singleton and in fields set between calls, so setCspProblem must run before
 * initialHeuristic.
 */
package es.selbezo.eett.jcsp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.gnu.glpk.GLPK;
import org.gnu.glpk.GLPKConstants;
import org.gnu.glpk.SWIGTYPE_p_double;
import org.gnu.glpk.SWIGTYPE_p_int;
import org.gnu.glpk.glp_prob;
import org.gnu.glpk.glp_smcp;

/**
 * This class stores methods to deal with heuristic suppression step,
 * which can be the standard one, based on a MIP solver, or the read
 * of an heuristic stored in file
 * 
 */
public class CspHeuristicManager {
    /** holds reference to csp data */
    private CspData cspData = CspData.getInstance();
    /** holds reference to user settings */
    private Setting setting;
    /** performs operations regarding output */
    private CspPrinter printer = CspPrinter.getInstance();
    /** holds reference to output statistics */
    private StatisticData statData;
    /** holds initial suppressions */
    private Double[] initialSuppression;
    /**
     * Row constraints that checkConstraintSUP tests each candidate pattern against during
     * cleaning; it is read but never built here, so it has to be supplied through setCspProblem
     * first.
     */
    private glp_prob cspProblem;
    /** handler for upper protection level problem */
    private glp_prob probSupUPL;
    /** handler for lower protection level problem */
    private glp_prob probSupLPL;

    /** singleton instance */
    private static CspHeuristicManager instance;

    /**
     * stores the cspProblem glp_prob object
     */
    public void setCspProblem(glp_prob cspProblem) {
        this.cspProblem = cspProblem;
    }

    /**
     * @return singleton instance
     */
    public static CspHeuristicManager getInstance() {
        // Lazy and unsynchronized: the first caller creates the instance. The constructor is
        // public too, so instances made with new do not share this one's fields.
        if (instance == null)
            instance = new CspHeuristicManager();
        return instance;
    }

    public CspHeuristicManager() {
        setting = Setting.getInstance();
        statData = StatisticData.getInstance();
    }

    /**
     * Generates an initial feasible suppression pattern(maybe not optimal)
     * 
     * @param f
     *            input file
     * @return initial withinLaw total suppressions
     */
    public double initialHeuristic(File f) throws IOException {
        double sup = 0;
        Suppression suppression = Suppression.getInstance();
        /**
         * Primary suppressed cells
         */
        Double[] primary = new Double[cspData.ncell + 1];

        /** weights for secondary suppressed cells */
        Double[] w = new Double[cspData.ncell + 1];

        // populates primary suppression array
        suppression.populatePrimarySup(primary);

        // populates weights array
        for (int i = 1; i <= cspData.ncell; i++) {
            // Cells with status 'u' get weight zero, so the solver can move them at no cost; every
            // other cell takes its weight from cspData.w. Index 0 of both arrays stays null
            // because cells are numbered from 1.
            if (cspData.status[i] == 'u') {
                w[i] = 0.0;
            } else {
                w[i] = Double.valueOf(cspData.w[i]);
            }
        }
        // prints debug info
        if (setting.isDebug()) {
            printer.printSuppression(primary, "Primaries");
        }

        // Kept as the primaries only until one of the two branches below replaces it.
        this.initialSuppression = primary;
        // The name keeps everything up to and including the last dot, so "table.csp" gives
        // "table.heur"; with no dot, lastIndexOf returns -1, substring(0, 0) is empty and the name
        // is just "heur".
        int dotIndex = f.getName().lastIndexOf('.');
        String heuristicName = f.getName().substring(0, dotIndex + 1) + "heur";
        File heuristic = new File(setting.getHeuristicDirectory(), heuristicName);

        // The file is used only when the setting asks for it and the file exists; otherwise the
        // pattern is computed, and both branches then go through the same cleaning.
        if (setting.isHeuristicFile() && heuristic.exists()) {
            // The initial suppressions are read from a file
            initialSuppression = readHeuristic(heuristic);

        } else {
            // thep initial suppresions are created using the MIP
            // optimization problem
            initialSuppression = getHeuristicMIPSolution(primary, w);
        }
        // Elapsed times are reported in whole seconds from the start time kept in statData, so the
        // integer division drops fractions.
        long timeBeforeCleaning = System.currentTimeMillis();

        // prints debug info
        if (setting.isDebug()) {
            System.out.println("Time before cleaning: "
                    + (timeBeforeCleaning - statData.getTime()) / 1000 + " secs");
        }
        // Creates the problems (UPL and LPL) to check the whole solution
        // insted of many small row sub-solutions
        createSuppressionProblems(initialSuppression);

        // Cleans heuristic suppression pattern
        initialSuppression = cleanSuppressions(initialSuppression, cspProblem);

        // writes output file and logs file
        printer.writeOutput(initialSuppression, false, true);

        // The total is taken after cleaning and after the output is written, so it counts the
        // pruned pattern.
        sup = suppression.getSuppressionTotal(initialSuppression);

        if (setting.isDebug()) {
            long endCleaning = System.currentTimeMillis();
            System.out.println("Time after cleaning: " + (endCleaning - timeBeforeCleaning) / 1000 + " secs");
        }
        return sup;
    }

    /**
     * Clean heuristic suppression: only partial checks are performed per row or
     * row subset
     * 
     * @param h
     *            heuristic suppression
     * @param problem
     * @return suppressed cells
     */
    private Double[] cleanSuppressions(Double[] h, glp_prob problem) {
        if (setting.isDebug()) {
            int counter = 0;
            for (int i = 1; i < h.length; i++) {
                if (h[i] == 1)
                    counter++;
            }
            System.out.println("cleanSuppressions number of suppressions to check: " + counter);
        }
        // A HashMap from each suppressed non-primary cell to its weight; the TreeMap orders those
        // keys with a ValueComparator built on this same map.
        HashMap<Integer, Double> weights = new HashMap<Integer, Double>();
        TreeMap<Integer, Double> cleaningList = new TreeMap<Integer, Double>(new ValueComparator(weights));

        for (int i = 1; i <= cspData.ncell; i++) {
            if (h[i] == 1 && !cspData.primaryList.contains(i)) {
                weights.put(i, Double.valueOf(cspData.w[i]));
            }
        }
        // The map must be filled before this copy, because the comparator looks up weights in
        // weights while the TreeMap sorts its keys.
        cleaningList.putAll(weights);
        // cleans heuristic suppression pattern
        for (Integer it : cleaningList.keySet()) {
            // break ends the whole loop at the first 'u' cell in the comparator's order; that cell
            // and every later one stay suppressed without being checked.
            if (cspData.status[it] == 'u') {
                break;
            }
            // checkRemoveKeySUP sets h[it] to 0 itself; on failure the else restores 1.0. Each
            // removal that passes stays in h for the later checks, so the final pattern depends on
            // the order of cleaningList.
            if (checkRemoveKeySUP(h, it, problem)) {
                h[it] = 0.0;
            } else
                h[it] = 1.0;
        }

        return h;
    }

    /**
     * Checks if all constraints are met if secondary cell with value,
     * lowerProtection, upperProtection and weight parameters were suppressed
     * 
     * @param w
     *            possible suppression patterns
     * @param secID
     *            identifier of the secondary cell
     * @return true if principal contradictions disappear, else returns false
     */
    private boolean checkRemoveKeySUP(Double[] w, int secID, glp_prob problem) {
        long startTime = System.currentTimeMillis();
        // The cell is tentatively unsuppressed in the caller's array before any check; callers
        // must put 1.0 back when this returns false.
        w[secID] = 0.0;
        double weight = cspData.w[secID];
        // First checks if the current solution is feasible. This way
        // we only check if the intermediate is not. If it is not feasible
        // we cut a lot of times, gaining efficiency in relation only with the
        // calls to the solver
        if (!checkConstraintSUP(w, problem)) {
            if (setting.isDebug()) {
                printer.printFinishTime(startTime, secID, false, w, weight);
            }
            return false;
        }
        // Reached only when every row of problem holds. Each primary is then attacked separately,
        // and the first failing primary ends the check.
        for (int i = 0; i < cspData.nPrimaries; i++) {
            int primaryID = cspData.primaryList.get(i).intValue();
            double upperAttack = 0;
            double lowerAttack = 0;
            glp_smcp smcp = new glp_smcp();
            smcp.setObj_ul(cspData.upl[primaryID]);
            GLPK.glp_init_smcp(smcp);
            smcp.setMsg_lev(GLPK.GLP_MSG_OFF);
            // Values at or below 1e-05 count as zero. When the sliding level spl is positive, both
            // attacks run, so the range test below always has real values for both bounds.
            if (cspData.upl[primaryID] > CspData.ZERO || cspData.spl[primaryID] > CspData.ZERO) {
                // The single UPL problem is retargeted to this primary and pattern, and column
                // primaryID gives the highest value the attacker reaches. With val 100, upl 10 and
                // upperAttack 112 the test 110 <= 112.00001 passes; an attack reaching only 108
                // fails.
                Attacker.modifySuppressionProblem(w, cspData, primaryID, probSupUPL);
                GLPK.glp_simplex(probSupUPL, smcp);
                upperAttack = GLPK.glp_get_col_prim(probSupUPL, primaryID);
                if (cspData.upl[primaryID] > CspData.ZERO
                        && !((cspData.val[primaryID] + cspData.upl[primaryID] <= upperAttack + CspData.ZERO))) {
                    if (setting.isDebug()) {
                        printer.printFinishTime(startTime, secID, false, w, weight);
                    }
                    return false;
                }
            }
            if (cspData.lpl[primaryID] > CspData.ZERO || cspData.spl[primaryID] > CspData.ZERO) {
                // Mirror of the upper test: with val 100, lpl 10 and lowerAttack 88 the test 90 >=
                // 87.99999 passes, while an attack bottoming out at 92 fails.
                Attacker.modifySuppressionProblem(w, cspData, primaryID, probSupLPL);
                smcp.setObj_ll(cspData.lpl[primaryID]);
                GLPK.glp_simplex(probSupLPL, smcp);
                lowerAttack = GLPK.glp_get_col_prim(probSupLPL, primaryID);
                if (cspData.lpl[primaryID] > 0
                        && !(cspData.val[primaryID] - cspData.lpl[primaryID] >= lowerAttack - CspData.ZERO)) {
                    if (setting.isDebug()) {
                        printer.printFinishTime(startTime, secID, false, w, weight);
                    }
                    return false;
                }
            }
            // The sliding level needs the attack range to be wide enough: with upperAttack 112 and
            // lowerAttack 95 the range is 17, so spl 15 passes and spl 20 fails.
            if (cspData.spl[primaryID] > CspData.ZERO && !(cspData.spl[primaryID] <= upperAttack - lowerAttack)) {
                if (setting.isDebug()) {
                    printer.printFinishTime(startTime, secID, false, w, weight);
                }
                return false;
            }
        }
        if (setting.isDebug()) {
            printer.printFinishTime(startTime, secID, false, w, weight);
        }
        // True only when the row check and every primary's upper, lower and sliding tests all
        // passed with the cell removed.
        return true;
    }

    /**
     * Checks whether the suppression pattern w satisfies every row constraint
     * of lp
     * 
     * @param w
     * @return true if all constraints are met
     */
    private boolean checkConstraintSUP(Double[] w, glp_prob lp) {
        // Row are the contraints by the rows
        int rows = GLPK.glp_get_num_rows(lp);
        double sum;

        // Rows are 1-based. Each row is rebuilt as coefficient times pattern value and compared
        // with its bounds, and the first violated row ends the check.
        for (int row_no = 1; row_no <= rows; row_no++) {
            int type = GLPK.glp_get_row_type(lp, row_no);
            // glp_get_mat_row retrieves the column indexes and coefficients of
            // the row; the native arrays are 1-based
            SWIGTYPE_p_int intArray = GLPK.new_intArray(1 + cspData.ncell);
            SWIGTYPE_p_double doubleArray = GLPK.new_doubleArray(1 + cspData.ncell);

            // length is the number of nonzero entries in the row. The buffers hold ncell + 1
            // slots, and the returned column numbers index w directly, so the columns of lp must
            // be numbered like the cells.
            int length = GLPK.glp_get_mat_row(lp, row_no, intArray, doubleArray);
            sum = 0;
            int colno;

            for (int i = 1; i <= length; i++) {
                colno = GLPK.intArray_getitem(intArray, i);
                // w must hold a non-null value at every column the row uses, or unboxing throws.
                sum += GLPK.doubleArray_getitem(doubleArray, i) * w[colno].doubleValue();
            }
            // Deletes objects that are no longer needed
            GLPK.delete_intArray(intArray);
            // Both native buffers are freed before the bound tests, so an early return cannot skip
            // the free.
            GLPK.delete_doubleArray(doubleArray);
            if (type == GLPK.GLP_LO) {
                if (GLPK.glp_get_row_lb(lp, row_no) > sum) {
                    return false;
                }
            } else if (type == GLPK.GLP_UP) {
                if (GLPK.glp_get_row_ub(lp, row_no) < sum) {
                    return false;
                }
            } else if (type == GLPK.GLP_FX) {
                // A fixed row needs its sum to equal the bound exactly, with no tolerance, unlike
                // the 1e-05 margins used for the attacks.
                if (!(GLPK.glp_get_row_ub(lp, row_no) == sum)) {
                    return false;
                }
            } else if (type == GLPK.GLP_DB) {
                double lowerB = GLPK.glp_get_row_lb(lp, row_no);
                double upperB = GLPK.glp_get_row_ub(lp, row_no);
                if (lowerB > sum || upperB < sum) {
                    return false;
                }
            } else if (type == GLPK.GLP_FR) {
                // Free rows and unknown types are only printed; they never make the check fail.
                System.out.println("Free contraint type=" + type);
            } else {
                System.out.println("Unknown contraint type=" + type);
            }
        }
        return true;
    }

    /**
     * @return Initial suppression returned by initialHeuristic method
     */
    public Double[] getInitialSuppression() {
        return initialSuppression;
    }

    /**
     * Builds both attacker problems (UPL and LPL) for the first primary cell
     * 
     * @param h
     *            suppression pattern
     */
    private void createSuppressionProblems(Double[] h) {

        // primaryList must be non-empty. Both problems are built once from pattern h for the first
        // primary; checkRemoveKeySUP retargets them to each primary with
        // Attacker.modifySuppressionProblem, so this must run before cleaning.
        int primaryID = cspData.primaryList.get(0);
        probSupUPL = Attacker.buildAttackerSupUPL(h, cspData, primaryID);
        probSupLPL = Attacker.buildAttackerSupLPL(h, cspData, primaryID);
    }

    /**
     * 
     * @param heuristic
     * @throws IOException
     */
    public Double[] readHeuristic(File heuristic) throws IOException {
        // Index 0 is never set, matching the 1-based cell arrays used elsewhere.
        Double[] heuristicSolution = new Double[cspData.ncell + 1];
        // Sets the values of heuristic in the positions of w to zero if does not
        // appear
        // and to 1 if it appears
        for (int i = 1; i <= cspData.ncell; i++) {
            heuristicSolution[i] = 0.0;
        }

        FileReader fr = new FileReader(heuristic);
        BufferedReader br = new BufferedReader(fr);
        String sCurrentLine;

        System.out.println("Reading LOP instance data from '" + heuristic.getName() + "'...");
        int cellIndex = 1;
        sCurrentLine = br.readLine();
        StringTokenizer st;

        // HashVars and index of binary variables treated.
        // This is done in order to obtain a heurisitc readable by
        // the solver and independently of the cost of each variable
        // to be suppressed ( 'u' cells ).
        String varName;
        // Reads every line of the heuristic
        while (sCurrentLine != null && !sCurrentLine.startsWith("T")) {
            // Each line is read as a name followed by '='; only the part before the first '=' is
            // used. Reading stops at end of file or at the first line starting with "T".
            st = new StringTokenizer(sCurrentLine, "=");
            varName = st.nextToken();
            // The position of the name in hashVars is taken as the cell index. Names not found,
            // which give -1, and names listed in removedHashVars are ignored, so those cells stay
            // at 0.0.
            cellIndex = cspData.hashVars.indexOf(varName);
            if (cellIndex != -1 && (cspData.removedHashVars == null || !cspData.removedHashVars.containsKey(varName))) {
                heuristicSolution[cellIndex] = 1.0;
            }
            sCurrentLine = br.readLine();
        }
        br.close();

        return heuristicSolution;
    }

    /**
     * Builds the pattern from the primaries outward. Note that w is the caller's array and is
     * changed in place: each cell found suppressed gets weight zero, which lets later solves reuse
     * it for free.
     */
    public Double[] getHeuristicMIPSolution(Double[] primary, Double[] w) {
        glp_prob upperProblem = null;
        glp_prob lowerProblem = null;
        glp_smcp smcp = new glp_smcp();
        GLPK.glp_init_smcp(smcp);
        smcp.setMsg_lev(GLPK.GLP_MSG_OFF);
        // Copy values from primary to the returned array
        Double[] heuristicArray = primary.clone();

        // Zero means no such primary was found, since cell numbers start at 1.
        int upperPrimary = 0;
        int lowerPrimary = 0;

        // The first upper primary suppressed is selected to create the problem
        // the problem for the others will be only modified
        for (int i = 0; i < cspData.nPrimaries; i++) {
            // Only the first primary with a positive upper level is used to build the problem;
            // every other one reuses it through modifyHeuristicProblem.
            if (cspData.upl[cspData.primaryList.get(i).intValue()] > 0) {
                upperPrimary = cspData.primaryList.get(i).intValue();
                break;
            }
        }
        // The first lower primary suppressed is selected to create the problem
        // the problem for the others will be only modified
        for (int i = 0; i < cspData.nPrimaries; i++) {
            if (cspData.lpl[cspData.primaryList.get(i).intValue()] > 0) {
                lowerPrimary = cspData.primaryList.get(i).intValue();
                break;
            }
        }
        // Build the MIP problem on UPL of the first primary suppressed
        if (upperPrimary != 0) {
            upperProblem = buildHeuristicProblem(JCsp.ConstraintType.UPL, upperPrimary, w);
        }

        // Modifies the mip problem for the rest of possitive primaries on
        // UPL
        for (int i = 0; i < cspData.nPrimaries; i++) {
            // The loop also revisits the primary used to build the problem; modify then rewrites
            // all bounds and weights before each solve.
            boolean uplPrimary = (cspData.upl[cspData.primaryList.get(i).intValue()] > 0 && upperProblem != null);
            // Modifies the UPL MIP
            if (uplPrimary) {
                modifyHeuristicProblem(JCsp.ConstraintType.UPL, cspData.primaryList.get(i).intValue(), upperProblem, w);
                // The UPL MIP is solved
                GLPK.glp_simplex(upperProblem, smcp);
                // The suppression heuristic array is updated with the new data
                for (int k = 1; k <= cspData.ncell; k++) {
                    // Column 2k-1 is the upward move of cell k and column 2k the downward move. If
                    // they differ, the cell must change to hide the primary, so it is suppressed.
                    // For example, yPlus 5 and yMinus 0 give 5 > 1e-11.
                    if (Math.abs(GLPK.glp_get_col_prim(upperProblem, k * 2 - 1)
                            - GLPK.glp_get_col_prim(upperProblem, k * 2)) > CspData.ZEROABS) {
                        heuristicArray[k] = 1.0;
                        w[k] = 0.0;
                    }
                }
            }

        }
        // Delete the problem to free resources
        if (upperProblem != null) {
            // The upper problem is freed before the lower one is built, so only one native problem
            // is alive at a time.
            GLPK.glp_delete_prob(upperProblem);
        }

        // Build the MIP problem on LPL of the first primary suppressed
        if (lowerPrimary != 0) {
            lowerProblem = buildHeuristicProblem(JCsp.ConstraintType.LPL, lowerPrimary, w);
        }

        // Modifies the mip problem for the rest of possitive primaries on
        // LPL
        for (int i = cspData.nPrimaries - 1; i >= 0; i--) {
            // Lower levels are handled from the last primary to the first, with the weights
            // already zeroed by the upper pass.
            boolean lplPrimary = (cspData.lpl[cspData.primaryList.get(i).intValue()] > 0 && lowerProblem != null);
            if (lplPrimary) {
                modifyHeuristicProblem(JCsp.ConstraintType.LPL, cspData.primaryList.get(i).intValue(), lowerProblem, w);

                // The LPL MIP is solved
                GLPK.glp_simplex(lowerProblem, smcp);

                // The suppression heuristic array is updated with the new data
                for (int j = 1; j <= cspData.ncell; j++) {
                    if (Math.abs(GLPK.glp_get_col_prim(lowerProblem, j * 2 - 1)
                            - GLPK.glp_get_col_prim(lowerProblem, j * 2)) > CspData.ZEROABS) {
                        heuristicArray[j] = 1.0;
                        w[j] = 0.0;
                    }
                }

            }
        }
        // Delete the problem to free resources
        if (lowerProblem != null) {
            GLPK.glp_delete_prob(lowerProblem);
        }

        // prints debug info
        if (setting.isDebug()) {
            printer.printSuppression(heuristicArray, "Applying heuristic solution");
        }
        return heuristicArray;
    }

    /**
     * Builds the problem for constraint type upl or lpl for the protection
     * level of cell primary and for the suppression weights w.
     * 
     * @param type
     * @param primary
     * @param w
     * @return the problem, or null if the protection level of primary is 0
     */
    private glp_prob buildHeuristicProblem(JCsp.ConstraintType type, int primary, Double[] w) {

        // Returns null when the chosen level of primary is exactly 0.0, so callers must check for
        // null.
        boolean plIsZero = false;
        double[] protectionLevel;
        int[] yPlus;
        int[] yMinus;
        glp_prob heurProblem = null;

        // checks if the pl of the cell to test. If the pl is 0 then the problem
        // is not required and null will be returned
        if (type == JCsp.ConstraintType.UPL) {
            if (cspData.upl[primary] == 0.0) {
                plIsZero = true;
            }
        } else if (type == JCsp.ConstraintType.LPL) {
            if (cspData.lpl[primary] == 0.0) {
                plIsZero = true;
            }
        }
        if (plIsZero)
            return heurProblem;

        // Creates the problems
        heurProblem = GLPK.glp_create_prob();

        // set object's direction
        GLPK.glp_set_obj_dir(heurProblem, GLPKConstants.GLP_MIN);
        // Initializes the protection levels
        protectionLevel = new double[1 + cspData.ncell];
        // Columns are added one at a time to an empty problem, so yPlus[i] is always 2i-1 and
        // yMinus[i] is 2i; the bound calls below rely on that numbering.
        yPlus = new int[1 + cspData.ncell];
        yMinus = new int[1 + cspData.ncell];
        for (int i = 1; i <= cspData.ncell; i++) {
            // columns 2*i-1 (yPlus) and 2*i (yMinus) for each cell
            yPlus[i] = GLPK.glp_add_cols(heurProblem, 1);
            String name = "yPlus[" + i + "]";
            GLPK.glp_set_col_name(heurProblem, yPlus[i], name);
            // sets the column yPlus as continuous
            GLPK.glp_set_col_kind(heurProblem, yPlus[i], GLPKConstants.GLP_CV);

            yMinus[i] = GLPK.glp_add_cols(heurProblem, 1);
            name = "yMinus[" + i + "]";
            GLPK.glp_set_col_name(heurProblem, yMinus[i], name);
            GLPK.glp_set_col_kind(heurProblem, yMinus[i], GLPKConstants.GLP_CV);

            // protectionLevel is only used to test whether the primary's own level is positive.
            protectionLevel[i] = 0;
            if (type == JCsp.ConstraintType.UPL) {
                protectionLevel[i] = cspData.upl[i];
            } else if (type == JCsp.ConstraintType.LPL) {
                protectionLevel[i] = cspData.lpl[i];
            }
            // The primary is forced to move by exactly its protection level in one direction, and
            // the rest of the table must absorb that change.
            if (i == primary && protectionLevel[i] > 0) {
                switch (type) {
                case UPL:
                    // Fixes yPlus = pl and yMinus = 0
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_FX, cspData.upl[i], cspData.upl[i]);
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_FX, 0.0, 0.0);
                    break;
                case LPL:
                    // Fixes yPlus = 0 and yMinus = pl
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_FX, 0.0, 0.0);
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_FX, cspData.lpl[i], cspData.lpl[i]);
                    break;
                default:
                    break;
                }
            } else {
                // Sets the values (weight)
                GLPK.glp_set_obj_coef(heurProblem, yPlus[i], w[i]);
                // Both directions cost the cell's weight, so the minimum prefers cheap or already
                // suppressed cells, which have weight zero.
                GLPK.glp_set_obj_coef(heurProblem, yMinus[i], w[i]);

                // Sets the lower and upper bounds
                double upperBound = cspData.ub[i] - cspData.val[i];
                // Room to move is taken from the cell's bounds: val 100, ub 120 and lb 90 allow
                // yPlus in [0, 20] and yMinus in [0, 10].
                double lowerBound = cspData.val[i] - cspData.lb[i];
                // A cell with no room above, or with value zero, cannot move up at all.
                if ((upperBound == 0) || (cspData.val[i] == 0)) {
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_FX, 0, 0);
                } else {
                    // Double Bounded from 0 to upperBound
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_DB, 0, upperBound);
                }

                if ((lowerBound == 0) || (cspData.val[i] == 0)) {
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_FX, 0, 0);
                } else {
                    // Double Bounded from 0 to lowerBound
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_DB, 0, lowerBound);
                }

            }

        }

        // Sets the rows (contraints): one fixed-to-zero row per equation
        for (int i = 1; i <= cspData.neqs; i++) {
            // Row i is fixed at zero, so the upward and downward moves weighted by equation i must
            // cancel and the changed table still satisfies the equation.
            GLPK.glp_add_rows(heurProblem, 1);
            GLPK.glp_set_row_name(heurProblem, i, "M_" + i);
            GLPK.glp_set_row_bnds(heurProblem, i, GLPKConstants.GLP_FX, 0.0, 0.0);

            // The buffers take two entries per nonzero coefficient, so m[i][0] must be at least
            // the number of nonzero m[i][j] for j from 1 to ncell.
            SWIGTYPE_p_int ind = GLPK.new_intArray(1 + 2 * cspData.m[i][0]);// Indexes
                                                                             // array
            SWIGTYPE_p_double val = GLPK.new_doubleArray(1 + 2 * cspData.m[i][0]);

            int indexNo = 1;

            for (int j = 1; j <= cspData.ncell; j++) {
                if (cspData.m[i][j] != 0) {
                    // A cell with coefficient c contributes c times yPlus and -c times yMinus, so
                    // only its net change counts; with c = 1, a rise of 5 and a fall of 0 adds 5.
                    GLPK.intArray_setitem(ind, indexNo, 2 * j - 1);
                    GLPK.doubleArray_setitem(val, indexNo, cspData.m[i][j]);
                    indexNo++;
                    GLPK.intArray_setitem(ind, indexNo, 2 * j);
                    GLPK.doubleArray_setitem(val, indexNo, -cspData.m[i][j]);
                    indexNo++;
                }
            }
            // indexNo ends one past the last entry written, so indexNo - 1 is the count passed to
            // GLPK.
            GLPK.glp_set_mat_row(heurProblem, i, indexNo - 1, ind, val);
            GLPK.delete_intArray(ind);
            GLPK.delete_doubleArray(val);
        }

        return heurProblem;
    }

    /**
     * Modifies the MIP of the cell primary and type LPL or UPL (type) with the
     * suppression weights w
     * 
     * @param type
     *            (UPL or LPL)
     * @param primary
     *            = primary cell number
     * @param heurProblem
     *            = problem to modify
     * @param w
     *            = suppression weights
     */

    private void modifyHeuristicProblem(JCsp.ConstraintType type, int primary, glp_prob heurProblem, Double[] w) {
        double[] protectionLevel;

        // Checks if the pl of the cell to test. If the pl is 0 then the problem
        // is not modified
        if (type == JCsp.ConstraintType.UPL) {
            // A zero level leaves the problem as it is, and the caller still solves it.
            if (cspData.upl[primary] == 0.0) {
                return;
            }
        } else if (type == JCsp.ConstraintType.LPL) {
            if (cspData.lpl[primary] == 0.0) {
                return;
            }
        }

        // Only the bounds and objective are rewritten; the equation rows built in
        // buildHeuristicProblem stay as they are.
        protectionLevel = new double[cspData.ncell + 1];

        // Initializes the protection levels
        for (int i = 1; i <= cspData.ncell; i++) {
            protectionLevel[i] = 0;
            if (type == JCsp.ConstraintType.UPL) {
                protectionLevel[i] = cspData.upl[i];
            } else if (type == JCsp.ConstraintType.LPL) {
                protectionLevel[i] = cspData.lpl[i];
            }
            // Every non-primary cell gets its ordinary bounds back here, which also releases the
            // columns fixed for the previous primary.
            if (i == primary && protectionLevel[i] > 0) {
                switch (type) {
                case UPL:
                    // Fixes yPlus = pl and yMinus = 0
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_FX, cspData.upl[i], cspData.upl[i]);
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_FX, 0.0, 0.0);
                    break;
                case LPL:
                    // Fixes yPlus = 0 and yMinus = pl
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_FX, 0.0, 0.0);
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_FX, cspData.lpl[i], cspData.lpl[i]);
                    break;
                default:
                    break;
                }
            } else {
                // Sets the values (weight) of yPlus and yMinus
                GLPK.glp_set_obj_coef(heurProblem, 2 * i - 1, w[i]);
                // The current weights are copied in, so cells zeroed by earlier solves are free in
                // this one.
                GLPK.glp_set_obj_coef(heurProblem, 2 * i, w[i]);

                // Sets the lower and upper bounds
                double upperBound = cspData.ub[i] - cspData.val[i];
                double lowerBound = cspData.val[i] - cspData.lb[i];
                // As in buildHeuristicProblem, a cell with no room above, or with value zero,
                // cannot move up at all.
                if ((upperBound == 0) || (cspData.val[i] == 0)) {
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_FX, 0.0, 0.0);
                } else {
                    // Double Bounded from 0 to upperBound
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i - 1, GLPKConstants.GLP_DB, 0.0, upperBound);
                }

                if ((lowerBound == 0) || (cspData.val[i] == 0)) {
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_FX, 0.0, 0.0);
                } else {
                    // Double Bounded from 0 to lowerBound
                    GLPK.glp_set_col_bnds(heurProblem, 2 * i, GLPKConstants.GLP_DB, 0.0, lowerBound);
                }
            }
        }

    }
}
