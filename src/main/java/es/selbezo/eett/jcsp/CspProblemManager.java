/*
 * Builds a minimizing binary program with one column per table cell, then tightens it with rows
 * derived from a separate linear program kept on jCsp. buildMIP fills jCsp.prob and must run
 * first. The row generators take the target problem as an argument and append rows to it.
 * generateRows and generateRowsBridgeND reconfigure the shared auxiliary LP through modifyProb,
 * solve it with dual simplex, and turn its row duals into row coefficients, so each solution must
 * be read before the next modification. cleanRows, deleteUselessCells and getConstraintStat then
 * prune rows, fix columns to zero and record row counts in jCsp.statData.
 */
package es.selbezo.eett.jcsp;

import java.util.ArrayList;
import java.util.List;

import org.gnu.glpk.GLPK;
import org.gnu.glpk.GLPKConstants;
import org.gnu.glpk.SWIGTYPE_p_double;
import org.gnu.glpk.SWIGTYPE_p_int;
import org.gnu.glpk.glp_attr;
import org.gnu.glpk.glp_prob;
import org.gnu.glpk.glp_smcp;
import org.gnu.glpk.glp_tree;

/**
 * Class with utilities to handle the main problem.
 */
public class CspProblemManager {

    /**
     * Shared holder whose fields these methods read and write directly: the MIP (prob, x), the
     * table data (cspData), the auxiliary LP, the printer, settings, statistics and the row-name
     * counter iName.
     */
    private JCsp jCsp;

    /**
     * Constructor
     * @param jCsp, main object to obtain structures to solve the MIP problem.
     */
    public CspProblemManager(JCsp jCsp){

        this.jCsp = jCsp;
    }

    /**
     * Method to build the MIP problem.
     */
    public void buildMIP() {

        //create problem
        jCsp.prob = GLPK.glp_create_prob();
        // With w as objective coefficients, the solver seeks the cheapest set of chosen cells that
        // satisfies all rows.
        GLPK.glp_set_obj_dir(jCsp.prob, GLPKConstants.GLP_MIN);


        // Slot 0 is unused so indices match GLPK's 1-based columns. On a fresh problem each
        // single-column glp_add_cols returns the new column number, so x[i] equals i, which is why
        // later calls pass i directly as the column index.
        jCsp.x = new int[1 + jCsp.cspData.ncell];
        for (int i = 1; i <= jCsp.cspData.ncell; i++) {
            //add columns. H: declare col variables
            jCsp.x[i] = GLPK.glp_add_cols(jCsp.prob, 1);
            String	name = "x[" + i + "]";
            GLPK.glp_set_col_name(jCsp.prob, jCsp.x[i], name);
            // GLP_BV makes the column binary, with bounds 0 and 1.
            GLPK.glp_set_col_kind(jCsp.prob, jCsp.x[i], GLPKConstants.GLP_BV);
            GLPK.glp_set_obj_coef(jCsp.prob, jCsp.x[i], jCsp.cspData.w[i]);
        }

        // Second pass fixes columns by status: 'u' cells to 1 and 'z' cells to 0. Cells with any
        // other status stay free binaries.
        for (int i = 1; i <= jCsp.cspData.ncell; i++) {
            if (jCsp.cspData.status[i] == 'u') {
                // forcing secondary from a primary cell must be on: x_j = 1
                GLPK.glp_set_col_bnds(jCsp.prob, i, GLPKConstants.GLP_FX, 1.0, 1.0);
                // One row is added per equation containing cell i, so a 'u' cell that appears in
                // three equations yields three rows.
                for (int j = 1; j <= jCsp.cspData.neqs; j++) {
                    if(jCsp.cspData.m[j][i]!=0) {
                        int a_i = 1;

                        // The row requires between 2 and m[j][0] chosen cells in equation j, where
                        // m[j][0] is the equation's cell count. For example, an equation of four
                        // cells gives x1+x2+x3+x4 in [2,4]. Because x_i is fixed to 1, at least
                        // one other cell of the equation must be chosen too.
                        int row = GLPK.glp_add_rows(jCsp.prob, 1);
                        //H: declare row bound lowerbound=2 upperbound=c
                        GLPK.glp_set_row_bnds(jCsp.prob, row, GLPKConstants.GLP_DB, 2.0, jCsp.cspData.m[j][0]);
                        //H: assign constraint name
                        GLPK.glp_set_row_name(jCsp.prob, row, "forced_secoundary_" + i + "_" + j);

                        // m[j][0] is used both as the array size and as the length passed to
                        // glp_set_mat_row, so the loop below relies on it equalling the number of
                        // nonzero m[j][k] entries.
                        SWIGTYPE_p_int index = GLPK.new_intArray(1 + jCsp.cspData.m[j][0]);
                        SWIGTYPE_p_double value = GLPK.new_doubleArray(1 + jCsp.cspData.m[j][0]);
                        // number of cells involved in the primary cell equation
                        for (int k = 1; k <= jCsp.cspData.ncell; k++) {
                            // The coefficient is 1 whatever the value of m[j][k]; only membership
                            // in the equation matters.
                            if (jCsp.cspData.m[j][k] != 0) {
                                GLPK.intArray_setitem(index, a_i, k);
                                GLPK.doubleArray_setitem(value, a_i, 1.0);
                                a_i++;
                            }
                        }
                        //H: add sparse row coefficients
                        GLPK.glp_set_mat_row(jCsp.prob, row, jCsp.cspData.m[j][0], index, value);
                        // The SWIG arrays are native memory, so they are released right after GLPK
                        // stores the row.
                        GLPK.delete_intArray(index);
                        GLPK.delete_doubleArray(value);

                    }
                }
            } else if (jCsp.cspData.status[i] == 'z') {
                // 'z' cells can never be chosen.
                GLPK.glp_set_col_bnds(jCsp.prob, i, GLPKConstants.GLP_FX, 0.0, 0.0);
            }

        }
    }

    /**
     * Method that checks primary cells to create or not primary cell constraint.
     * @param prob
     * @param cellValues
     *
     * @return number of primary cell protection conditions found violated.
     */
    int generateRows(glp_prob prob, Double[] cellValues){
        // Counts failing requirements, including those for which no row is added because prob is
        // null.
        int no_rows = 0;

        // The auxiliary LP is reused and reconfigured for every solve rather than copied, so each
        // result must be read before the next modifyProb call.
        glp_prob capProb = jCsp.attackerProblem;

        // creates the smcp object
        glp_smcp smcp = new glp_smcp();
        // initializes it with default values
        GLPK.glp_init_smcp(smcp);
        // selects dual simplex method
        smcp.setMeth(GLPK.GLP_DUAL);
        // enables presolving
        smcp.setPresolve(GLPK.GLP_ON);
        //disable output messages
        smcp.setMsg_lev(GLPK.GLP_MSG_OFF );

        //for all primary cells...
        for (int i = 0; i < jCsp.cspData.nPrimaries; ++i) {
            // primaryList holds cell indices, and nPrimaries must not exceed its size.
            int j = jCsp.cspData.primaryList.get(i); //get primary i position/index
            // Both stay 0 when their solve is skipped. The SPL test below runs only when spl is
            // positive, and in that case both solves have run, so these defaults never reach it.
            double prim1 = 0;
            double prim2 = 0;

            // The maximization is needed for an upper requirement and also for a sliding one,
            // because the sliding test uses prim1.
            if ((jCsp.cspData.upl[j] > CspData.ZEROABS)||(jCsp.cspData.spl[j] > CspData.ZEROABS)) {
                //set pc UB unprotected and solve
                Attacker.modifyProb(cellValues, jCsp.cspData, capProb, GLPKConstants.GLP_MAX, j);
                // attacker solves UPL model
                GLPK.glp_simplex(capProb, smcp);

                // A non-optimal status is only reported; the column value is still read and used
                // afterwards.
                if(GLPK.glp_get_status(capProb) != GLPK.GLP_OPT) {
                    System.out.println("Bad status generate_rows ---- STATUS = "+ GLPK.glp_get_status(capProb));
                    jCsp.printer.printStatus(GLPK.glp_get_status(capProb));
                }
                prim1 = GLPK.glp_get_col_prim(capProb, j);
                // Upper check: the largest reachable value of cell j must reach val+upl. With
                // val=100, upl=10 and prim1=105, 110 > 105.00001, so the check fails and a row is
                // generated. With prim1=110 the check passes thanks to the 1e-5 tolerance.
                if (((jCsp.cspData.upl[j] > CspData.ZEROABS) && (jCsp.cspData.val[j] + jCsp.cspData.upl[j] > prim1 + CspData.ZERO))) {
                    // With prob null the method only counts failing requirements and leaves every
                    // problem's rows unchanged.
                    if(prob != null) {
                        //create protection condition constraint for pc j
                        createCapacityConstraint(cellValues, prob, capProb, capProb, j, JCsp.ConstraintType.UPL);
                    }
                    //protection condition violated
                    no_rows++;
                } else {
                    if (jCsp.setting.isDebug()) System.out.println("UPL OK");
                }
            }
            if ((jCsp.cspData.lpl[j] > CspData.ZEROABS) || (jCsp.cspData.spl[j] > CspData.ZEROABS)) {
                //set pc LB unprotected and solve
                Attacker.modifyProb(cellValues, jCsp.cspData, capProb, GLPKConstants.GLP_MIN, j);
                GLPK.glp_simplex(capProb, smcp); //attacker obtains LB prim2

                if(GLPK.glp_get_status(capProb) != GLPK.GLP_OPT) {
                    System.out.println("Bad status generate_rows ---- STATUS = "+ GLPK.glp_get_status(capProb));
                    jCsp.printer.printStatus(GLPK.glp_get_status(capProb));
                }
                prim2 = GLPK.glp_get_col_prim(capProb, j);
                // Lower check mirrors the upper one. With val=100, lpl=10 and prim2=95 the check
                // fails, since 90 < 94.99999.
                if (((jCsp.cspData.lpl[j] > CspData.ZEROABS) && (jCsp.cspData.val[j] - jCsp.cspData.lpl[j] < prim2 - CspData.ZERO))) {
                    if(prob != null) {
                        //create protection condition constraint for pc j
                        createCapacityConstraint(cellValues, prob, capProb, capProb, j, JCsp.ConstraintType.LPL);
                    }
                    no_rows++;
                } else {
                    if (jCsp.setting.isDebug()) System.out.println("LPL OK");
                }
            }
            if ((jCsp.cspData.spl[j] > CspData.ZEROABS)) {
                // The range prim1-prim2 must exceed spl by at least 1e-5. With prim1=110 and
                // prim2=95, spl=12 passes (12 <= 14.99999) and spl=15 fails.
                if ((jCsp.cspData.spl[j] <= (prim1 - prim2) - CspData.ZERO)) {
                    if (jCsp.setting.isDebug()) System.out.println("SPL OK");
                } else {
                    if(prob != null) {
                        // Both problem arguments are the same object, so the duals used for this
                        // row come from the minimization solved just above.
                        createCapacityConstraint(cellValues, prob, capProb, capProb, j, JCsp.ConstraintType.SPL);
                    }
                    no_rows++;
                }
            }
        }

        return no_rows;
    }


    /**
     * Adds to prob a capacity (protection) constraint for primary cell j, built from the
     * duals of the attacker problem.
     *
     * @param x
     * @param prob
     * @param Aprob1
     * @param Aprob2
     * @param j
     * @param type
     */
    private void createCapacityConstraint(Double[] x, glp_prob prob, glp_prob Aprob1, glp_prob Aprob2, int j,
            JCsp.ConstraintType type) {
        double coef;
        double cval;
        // protectionLevel holds the required level and later divides every coefficient. Callers
        // reach each type only when its level exceeds 1e-11, so it is never zero there.
        double protectionLevel = 1.0;

        glp_prob aprob = null;

        // relative coefficients
        double[] alfa, beta;
        // alfa keeps the positive part of each cell's reduced coefficient, and beta keeps the
        // magnitude of the negative part.
        alfa = new double[1 + jCsp.cspData.ncell];
        beta = new double[1 + jCsp.cspData.ncell];

        switch (type) {
            case UPL:
                protectionLevel = jCsp.cspData.upl[j];
                aprob = Aprob1;
                break;
            case LPL:
                protectionLevel = jCsp.cspData.lpl[j];
                aprob = Aprob2;
                break;
            case SPL:
                protectionLevel = jCsp.cspData.spl[j];
                aprob = Aprob1;
                break;
            default:
                break;

        }

        /* number of rows + 1*/
        int row = GLPK.glp_add_rows(prob, 1);
        // The row reads sum of normalized coefficient times x >= 1, so the chosen cells together
        // must supply the full protection level.
        GLPK.glp_set_row_bnds(prob, row, GLPKConstants.GLP_LO, 1.0, 1.0);
        // Type, j and the counter are joined without a separator: UPL with j=7 and iName=3 gives
        // "UPL_73". iName advances on every call.
        String name = type.name() + "_" + j + jCsp.iName++;
        GLPK.glp_set_row_name(prob, row, name);

        // column index in y and in xij of this equation
        SWIGTYPE_p_int index = GLPK.new_intArray(1 + jCsp.cspData.ncell);
        SWIGTYPE_p_double value = GLPK.new_doubleArray(1 + jCsp.cspData.ncell);

        // duals
        double[] duals = new double[1 + jCsp.cspData.neqs];

        // left hand side of the new row evaluated at x
        cval = 0.0;

         //glp_get_row_dual counts from 1, not from 0
        for (int i_rows = 1; i_rows <= jCsp.cspData.neqs; i_rows++){
            // Only the first neqs rows of aprob are read, so the table equations must occupy those
            // rows in the same order as in m.
            duals[i_rows] = GLPK.glp_get_row_dual(aprob, i_rows);
        }


        // for all cells
        for (int k_cols = 1; k_cols <= jCsp.cspData.ncell; k_cols++) {

            coef = 0.0;
            // Cell j starts at +1 for UPL and at -1 for LPL and SPL. Subtracting each equation's
            // dual times m[i][k] then yields cell k's reduced coefficient.
            if (k_cols == j) {
                if (type == JCsp.ConstraintType.UPL) {
                    coef = 1;
                } else {
                    coef = -1;
                }
            }

            // for all equations
            for (int i_rows = 1; i_rows <= jCsp.cspData.neqs; i_rows++) {
                coef -= duals[i_rows] * jCsp.cspData.m[i_rows][k_cols];
            }

            // A positive reduced coefficient is later weighted by the room above the cell's value,
            // and a negative one by the room below it.
            if (coef > 0) {
                alfa[k_cols] = coef;
                beta[k_cols] = 0;
            } else {
                alfa[k_cols] = 0;
                beta[k_cols] = -coef;
            }

            // differences
            double diabot, diatop;
            diabot = jCsp.cspData.val[k_cols] - jCsp.cspData.lb[k_cols];
            diatop = jCsp.cspData.ub[k_cols] - jCsp.cspData.val[k_cols];

            // coefficient for xij
            coef = alfa[k_cols] * diatop + beta[k_cols] * diabot;
            // Capping at the protection level keeps each coefficient at most 1 after division.
            // With protectionLevel=10, 25 becomes 10 and then 1.0, while 3 becomes 0.3.
            if (coef > protectionLevel) coef = protectionLevel;
            // clean
            coef = cleanCoefficient(coef);
            // The coefficient is snapped to an integer before dividing, so 9.999996 counts as 10
            // and becomes exactly 1.
            coef = coef / protectionLevel;

            // Coefficients at or below 1e-5 are written as 0, but every column still gets an entry
            // at position k, so all positions 1..ncell are filled. cval accumulates the row's left
            // side at x using the kept coefficients.
            if (coef > CspData.ZERO) {
                GLPK.intArray_setitem(index, k_cols, k_cols);
                GLPK.doubleArray_setitem(value, k_cols, coef);
                cval += x[k_cols] * coef;
            } else {
                GLPK.intArray_setitem(index, k_cols, k_cols);
                GLPK.doubleArray_setitem(value, k_cols, 0.0);
            }


        }

        // Diagnostic output only: when the left side at x exceeds the row's bound 1 minus 1e-5, so
        // the row does not cut x off, the method prints x and prob's column primals. The row is
        // added in either case.
        if (cval > 1.0 - CspData.ZERO) {
            System.out.println("ROW ERROR lhs=" + cval + " limit=1.0");
            double[] aval = new double[1 + jCsp.cspData.ncell];
            String cx = "";
            String cy = "";
            for (int cx_i=1; cx_i<=jCsp.cspData.ncell; cx_i++){
               aval[cx_i] = GLPK.glp_get_col_prim(prob, cx_i);
                cy += aval[cx_i]+", ";
                cx += x[cx_i]+", ";
            }
            System.out.println("X="+cx);
            System.out.println("Y="+cy );
        }

        // The row is passed with length ncell and with index k stored at position k.
        GLPK.glp_set_mat_row(prob, row, jCsp.cspData.ncell, index, value);

        GLPK.delete_intArray(index);
        GLPK.delete_doubleArray(value);

    }


    /**
     * Adds 1D bridge rows: for every equation, a cell whose value is bigger than the sum of
     * the other cells of that equation gets a row stating that the other cells must cover it:
     * sum_{k != i} x_k - x_i >= 0
     *
     * @param prob
     * @param cellValues
     * @return new rows added.
     */
    public int generateRowsBridge1D(glp_prob prob, Double[] cellValues){
        double sum = 0;
        int no_rows=0;


        // Each equation is tested separately, and a single equation can add several rows.
        for (int j = 1; j <= jCsp.cspData.neqs; j++) {
            sum = 0;
            // c is the equation's cell count, and listEqPos[j][1..c] maps positions within the
            // equation to cell indices.
            int c = jCsp.cspData.m[j][0];
            for(int i = 1;i<=c; i++){
                sum += cellValues[jCsp.cspData.listEqPos[j][i]];
            }
            for(int i = 1;i<=jCsp.cspData.m[j][0]; i++){
                // This fires when one cell's value exceeds the sum of the others, beyond a tiny
                // tolerance. With values 0.2, 0.2 and 0.9, the sum 1.3 is below 1.8, so the row
                // x_a + x_b - x_c >= 0 is added for the third cell.
                if(sum < 2 * cellValues[jCsp.cspData.listEqPos[j][i]] - CspData.ZEROABS){
                    int a_i = 1;

                    // The row name uses i, the position inside the equation, not the cell index.
                    int row = GLPK.glp_add_rows(prob, 1);
                    GLPK.glp_set_row_bnds(prob, row, GLPKConstants.GLP_LO, 0.0, 0.0);
                    //assign constraint name
                    GLPK.glp_set_row_name(prob, row, "bridge_" + i + "_" + j);

                    SWIGTYPE_p_int index = GLPK.new_intArray(1 + jCsp.cspData.m[j][0]);
                    SWIGTYPE_p_double value = GLPK.new_doubleArray(1 + jCsp.cspData.m[j][0]);

                    // number of cells involved in the equation
                    for (int k = 1; k <= jCsp.cspData.m[j][0]; k++) {
                        // Every cell of the equation enters the row: +1 for the others and -1 for
                        // the tested cell.
                        GLPK.intArray_setitem(index, a_i, jCsp.cspData.listEqPos[j][k]);
                        if(i!=k){
                            GLPK.doubleArray_setitem(value, a_i, 1.0);
                        }else
                        {
                            GLPK.doubleArray_setitem(value,a_i, -1.0);
                        }
                        a_i++;
                    }

                    //add sparse row coefficients
                    GLPK.glp_set_mat_row(prob, row, jCsp.cspData.m[j][0], index, value);
                    GLPK.delete_intArray(index);
                    GLPK.delete_doubleArray(value);
                    no_rows++;
                }
            }
        }
        return no_rows;
    }

    /**
     * The bridge problem: adds N-dimensional bridge rows for the cells whose attacker upper and
     * lower values differ by more than 1. Stops after 50 rows.
     *
     * @param prob
     * @param x2
     * @return new rows added.
     */
    private int generateRowsBridgeND(glp_prob prob, Double[] x2){
        int no_rows = 0;
        // Four (ncell+1)-square matrices hold one alfa/beta row per cell for the maximizing and
        // minimizing solves, so memory grows with the square of ncell.
        double[][] ubAlfa = new double[1 + jCsp.cspData.ncell][1 + jCsp.cspData.ncell];
        double[][] lbAlfa = new double[1 + jCsp.cspData.ncell][1 + jCsp.cspData.ncell];
        double[][] ubBeta = new double[1 + jCsp.cspData.ncell][1 + jCsp.cspData.ncell];
        double[][] lbBeta = new double[1 + jCsp.cspData.ncell][1 + jCsp.cspData.ncell];

        double[] UPrim = new double[1 + jCsp.cspData.ncell];
        double[] LPrim = new double[1 + jCsp.cspData.ncell];
        glp_prob capProb = jCsp.attackerProblem;

        int sta;

        // creates the smcp object
        glp_smcp smcp = new glp_smcp();
        // initializes it with default values
        GLPK.glp_init_smcp(smcp);
        // selects dual simplex method
        smcp.setMeth(GLPK.GLP_DUAL);
        // enables presolving
        smcp.setPresolve(GLPK.GLP_ON);
        //disable output messages
        smcp.setMsg_lev(GLPK.GLP_MSG_OFF );


        //attacker maximizes each candidate cell
        for (int j = 1; j <= jCsp.cspData.ncell; j++) { //get attacker solution for all candidate secondary cells
            // Only cells whose x2 value is above 0.5 are solved. j runs from 1 to ncell.
            if (x2[j] > 0.5) {
                /* unprotect UL cell */
                UPrim[j] = 0.0;

                Attacker.modifyProb(x2, jCsp.cspData, capProb, GLPKConstants.GLP_MAX, j);

                //capProb is the attacker problem
                GLPK.glp_simplex(capProb, smcp);
                sta = GLPK.glp_get_status(capProb);
                if (sta != GLPK.GLP_OPT) {
                    System.out.println("Bad status in generate_rows ---- STATUS = "+sta);
                    jCsp.printer.printStatus(sta);
                }

                // The maximum and the split reduced coefficients are stored now, because the next
                // modifyProb call reconfigures the same LP.
                UPrim[j] = GLPK.glp_get_col_prim(capProb, j);
                populateAlphaBetas(ubAlfa[j], ubBeta[j], capProb, j, JCsp.ConstraintType.UPL);
            }
        }

        //attacker minimizes each candidate cell
        for (int j = 1; j <= jCsp.cspData.ncell; j++) { //get attacker solution for all candidate secondary cells
            // The cap is checked before each cell, so at most 50 rows are added and any later
            // cells are not solved.
            if(no_rows == 50) return no_rows;
            if (x2[j] > 0.5) {
                /* unprotect LL cell */
                LPrim[j] = 0.0;

                Attacker.modifyProb(x2, jCsp.cspData, capProb, GLPKConstants.GLP_MIN, j);

                //capProb is the attacker problem
                GLPK.glp_simplex(capProb, smcp);
                sta = GLPK.glp_get_status(capProb);
                if (sta != GLPK.GLP_OPT) {
                    System.out.println("Bad status ---- STATUS = "+sta);
                    jCsp.printer.printStatus(sta);
                }

                LPrim[j] = GLPK.glp_get_col_prim(capProb, j);
                populateAlphaBetas(lbAlfa[j], lbBeta[j], capProb, j, JCsp.ConstraintType.LPL);

                /* if there is a big gap the bridge rule is created */
                if (UPrim[j] - LPrim[j] > 1) {
                    // A row is added only when the range exceeds 1. UPrim 7.5 and LPrim 6 give 1.5
                    // and add a row; a range of exactly 1 adds none. UPrim[j] was filled in the
                    // first loop under the same x2 test.
                    createBridgeConstraint(prob, ubAlfa[j], ubBeta[j], lbAlfa[j], lbBeta[j], j);

                    no_rows++;
                }
            }
        }
        return no_rows;
    }

    /**
     *
     * @param prob
     * @param ubAlfa
     * @param ubBeta
     * @param lbAlfa
     * @param lbBeta
     * @param j, cell the bridge row is built for
     */
    private void createBridgeConstraint(glp_prob prob, double[] ubAlfa, double[] ubBeta, double[] lbAlfa, double[] lbBeta, int j) {
        double diat, diab, coef;


        int row = GLPK.glp_add_rows(prob, 1);
        // Lower bound 0, so the weighted cells must at least balance cell j.
        GLPK.glp_set_row_bnds(prob, row, GLPKConstants.GLP_LO, 0.0, 0.0);
        GLPK.glp_set_row_name(prob, row, "BRIDGE_ND_"+j);

        // column index in y and in xij of this equation
        SWIGTYPE_p_int index = GLPK.new_intArray(1 + jCsp.cspData.ncell);
        SWIGTYPE_p_double value = GLPK.new_doubleArray(1 + jCsp.cspData.ncell);

        //row coefficients
        for (int k = 1; k <= jCsp.cspData.ncell; k++) {
            diab = jCsp.cspData.val[k] - jCsp.cspData.lb[k];
            diat = jCsp.cspData.ub[k] - jCsp.cspData.val[k];
            // Only the sign of coef against 1e-11 is used. It is positive when a split coefficient
            // meets nonzero room on its side.
            coef = (ubAlfa[k] + lbAlfa[k]) * diat + (ubBeta[k] + lbBeta[k]) * diab;

            GLPK.intArray_setitem(index, k, k);

            // Cell j gets -1 only when its own combined value is zero, and other cells get 1 when
            // theirs is positive. For example, with cells 2 and 5 positive and j=3 zero, the row
            // is x2 + x5 - x3 >= 0.
            if(k==j){
                if(coef>CspData.ZEROABS) {
                    GLPK.doubleArray_setitem(value, k, 0);
                }
                else GLPK.doubleArray_setitem(value, k, -1);
            }else{
                if(coef>CspData.ZEROABS) {
                    GLPK.doubleArray_setitem(value, k, 1);
                }
                else GLPK.doubleArray_setitem(value, k, 0);
            }
        }
        //add row to master problem
        GLPK.glp_set_mat_row(prob, row, jCsp.cspData.ncell, index, value);
        GLPK.delete_intArray(index);
        GLPK.delete_doubleArray(value);
    }

    /**
     * Splits the reduced coefficients obtained from the attacker duals into the positive part (alfa)
     * and the negative part (beta).
     *
     * @param alfa
     * @param beta
     * @param aprob
     * @param j
     * @param type
     */
    private void populateAlphaBetas(double[] alfa, double[] beta, glp_prob aprob, int j, JCsp.ConstraintType type) {
        int i_rows, k_cols;
        double coef;
        // duals
        double[] duals = new double[1 + jCsp.cspData.neqs];

        // save the duals
        //glp_get_row_dual counts from 1, not from 0
        for (i_rows = 1; i_rows <= jCsp.cspData.neqs; i_rows++){
            // This reads duals the same way as createCapacityConstraint: the first neqs rows of
            // aprob are taken as the equations.
            duals[i_rows] = GLPK.glp_get_row_dual(aprob, i_rows);
        }

        for (k_cols = 1; k_cols <= jCsp.cspData.ncell; k_cols++) {
            coef = 0;
            if (k_cols == j) {
                if (type == JCsp.ConstraintType.UPL) {
                    coef = 1;
                } else {
                    coef = -1;
                }
            }
            // for all equations
            for (i_rows = 1; i_rows <= jCsp.cspData.neqs; ++i_rows) {
                coef -= duals[i_rows] * jCsp.cspData.m[i_rows][k_cols];
            }
            //positive shift = alfa (UB), negative = beta (LB)
            if (coef > 0) {
                // Results go straight into the caller's arrays, such as the matrix rows in
                // generateRowsBridgeND, and every entry k is overwritten.
                alfa[k_cols] = coef;
                beta[k_cols] = 0;
            } else {
                alfa[k_cols] = 0;
                beta[k_cols] = -coef;
            }
        }

    }

    /**
     * Deletes from the problem the last added rows that are basic and have a slack bigger than 1e-4.
     *
     * @param prob
     * @param x
     * @param no_rows
     * @return number of deleted rows
     */
    public int cleanRows(glp_prob prob, Double[] x, int no_rows) {
        double act;
        double slack;
        int sta;

        int row_tot = GLPK.glp_get_num_rows(prob);
        // Sized for every row of the problem, with positions starting at 1 as glp_del_rows
        // expects.
        SWIGTYPE_p_int bad_list = GLPK.new_intArray(1 + row_tot);

        // n_bad is the next free position, so the number of collected rows is n_bad-1.
        int n_bad = 1;
        int i = row_tot;
        int remaining = no_rows;
        // Walks backwards from the last row until no_rows named rows have been examined, counting
        // each one whether it is kept or not.
        while (remaining > 0) {
            // unnamed rows are skipped without being counted
            if(GLPK.glp_get_row_name(prob,i)==null) {
                i--;
                continue;
            }
            remaining--;

            sta = GLPK.glp_get_row_stat(prob, i);
            // Non-basic rows sit on a bound and are kept.
            if(sta!=GLPKConstants.GLP_BS) {
                i--;
                continue;
            }
            //get row primal values
            act = GLPK.glp_get_row_prim(prob, i);
            // Only single-bounded rows are measured for slack; double-bounded, fixed and free rows
            // are kept.
            sta = GLPK.glp_get_row_type(prob, i);
            if(sta == GLPKConstants.GLP_LO){
                slack = act - GLPK.glp_get_row_lb(prob, i);
            }
            else if (sta == GLPKConstants.GLP_UP){
                slack = GLPK.glp_get_row_ub(prob, i) - act;
            }
            else {
                i--;
                continue;
            }

            // Collection stops once n_bad reaches no_rows-1, so at most no_rows-2 rows are
            // removed. With no_rows=5, positions 1 to 3 are filled; with no_rows=2, nothing is
            // collected.
            if (slack > 1.0e-4 && no_rows - 1 != n_bad) {
                GLPK.intArray_setitem(bad_list, n_bad, i);
                n_bad++;
            }
            i--;
        }

        if(--n_bad > 0) {
            // All rows go in one call, using numbers collected before any deletion. n_bad, now
            // decremented, is both the list length and the return value.
            GLPK.glp_del_rows(prob, n_bad, bad_list);
        }
        GLPK.delete_intArray(bad_list);

        return n_bad;
    }

    /**
     * Fixes to zero in the MIP the non primary cells whose reduced cost in prob is bigger than threshold.
     *
     * @param threshold
     * @param prob
     * @return number of cells removed in this call
     */
    int deleteUselessCells(double threshold, glp_prob prob) {
        int removed = 0;
        List<Integer> removedCols = new ArrayList<>();
        // The list on cspData is reused across one file's calls, so columns fixed earlier are not counted
        // again. A null list is replaced by a new one, which is stored back at the end.
        if (jCsp.cspData.removedCols != null) {
            removedCols = jCsp.cspData.removedCols;
        }
        for (int i = 1; i <= jCsp.cspData.ncell; i++) {
            // The reduced cost is read from the prob argument, but the bound is set on jCsp.prob,
            // the MIP built by buildMIP.
            double dual = GLPK.glp_get_col_dual(prob, i);
            // With threshold 5, an unlisted cell whose status is not 'u' and whose reduced cost is
            // 7 is fixed to 0 and counted. A reduced cost of exactly 5 is not enough.
            if (jCsp.cspData.status[i] != 'u' && dual > threshold && !removedCols.contains(i)) {
                GLPK.glp_set_col_bnds(jCsp.prob, i, GLPKConstants.GLP_FX, 0.0, 0.0);
                removedCols.add(i);
                removed++;
            }
        }
        jCsp.cspData.removedCols = removedCols;
        return removed;
    }

    /**
     * Counts the rows of the MIP by origin and class and stores the counts in the statistics.
     *
     * @param tree
     */
    public void getConstraintStat(glp_tree tree) {
        glp_attr attr = new glp_attr();

        int origin;
        int klass;

        int i;
        int con_reg = 0;
        int con_gom = 0, con_mir = 0, con_cov = 0, con_clq = 0;
        int con_total = 0, con_unk = 0, con_cap = 0;

        // The row count comes from jCsp.prob, while each row's attributes are queried from the
        // search tree.
        con_total = GLPK.glp_get_num_rows(jCsp.prob);
        for(i = con_total; i >= 1; i--){
            GLPK.glp_ios_row_attr(tree, i, attr);
            origin  = attr.getOrigin();
            klass = attr.getKlass();
            // Regular and lazy rows add to their own totals, and also to a class count when their
            // class is one of the four listed. Only cut-origin rows of another class, and rows of
            // any other origin, count as unknown.
            if (origin == GLPKConstants.GLP_RF_REG) {
                con_reg++;
                if (klass == GLPK.GLP_RF_GMI) {
                    con_gom++;
                } else if (klass == GLPK.GLP_RF_MIR) {
                    con_mir++;
                } else if (klass == GLPK.GLP_RF_COV) {
                    con_cov++;
                } else if (klass == GLPK.GLP_RF_CLQ) {
                    con_clq++;
                }
            } else if (origin == GLPKConstants.GLP_RF_LAZY) {
                con_cap++;
                if (klass == GLPK.GLP_RF_GMI) {
                    con_gom++;
                } else if (klass == GLPK.GLP_RF_MIR) {
                    con_mir++;
                } else if (klass == GLPK.GLP_RF_COV) {
                    con_cov++;
                } else if (klass == GLPK.GLP_RF_CLQ) {
                    con_clq++;
                }
            } else if (origin == GLPKConstants.GLP_RF_CUT) {
                if (klass == GLPK.GLP_RF_GMI) {
                    con_gom++;
                } else if (klass == GLPK.GLP_RF_MIR) {
                    con_mir++;
                } else if (klass == GLPK.GLP_RF_COV) {
                    con_cov++;
                } else if (klass == GLPK.GLP_RF_CLQ) {
                    con_clq++;
                } else {
                    con_unk++;
                }
            } else {
                con_unk++;
            }
        }
        jCsp.statData.setNumReg(con_reg);
        jCsp.statData.setNumCap(con_cap);
        jCsp.statData.setNumCover(con_cov);
        jCsp.statData.setNumGomory(con_gom);
        jCsp.statData.setNumMir(con_mir);
        jCsp.statData.setNumClq(con_clq);
        jCsp.statData.setNumUnk(con_unk);
    }

    /**
     * Rounds a coefficient to the nearest integer when it lies within 1e-5 of it.
     *
     * @param coef
     * @return cleaned coefficient.
     */
    private double cleanCoefficient(double coef) {
        // 3.000004 becomes 3 via floor, 2.999996 becomes 3 via ceil, and 2.5 is returned
        // unchanged. An exact integer returns its floor, which equals itself.
        if(Math.floor(coef)+CspData.ZERO>coef) return Math.floor(coef);
        else if (Math.ceil(coef)-CspData.ZERO<coef) return Math.ceil(coef);
        else return coef;
    }

    /**
     * Method to check row constraint correctnes.
     *
     * @param row
     * @param prob
     */
    private boolean checkRow(int row, glp_prob prob) {
        // row type
        int sta;
        double lhs;
        sta = GLPK.glp_get_row_type(prob, row);
        double lb,ub;

        // column index in y and in xij of this equation
        SWIGTYPE_p_int index = GLPK.new_intArray(1 + jCsp.cspData.ncell);
        // Sized ncell+1 to hold the row's nonzeros at positions 1..len, so the row may have at
        // most ncell entries.
        SWIGTYPE_p_double value = GLPK.new_doubleArray(1 + jCsp.cspData.ncell);
        //select row from prob, save values in index and value
        int len = GLPK.glp_get_mat_row(prob, row, index, value);
        lhs = 0.0;
        int col;
        double[] aval = new double[1 + jCsp.cspData.ncell];

        //glp_get_col_prim counts from 1, not from 0
        for (int i_cols = 1; i_cols <= jCsp.cspData.ncell; i_cols++){
            // The primals of all columns are read once and then indexed by column number below.
            aval[i_cols] = GLPK.glp_get_col_prim(prob, i_cols);
        }
        for (int j=1; j<=len; j++){
            col = GLPK.intArray_getitem(index, j);
            lhs += GLPK.doubleArray_getitem(value, j) * aval[col];
        }

        GLPK.delete_intArray(index);
        GLPK.delete_doubleArray(value);

        // Returns false when the left side at the current primal point breaks the row's bounds.
        // Free rows and unknown types return true, and only LO and UP failures print their values.
        if (sta == GLPK.GLP_LO) {
            lb = GLPK.glp_get_row_lb(prob, row);
            if (lb > lhs) {
                System.out.println("lhs = " + lb + " result= " + (lhs));
                return false;
            }
        } else if (sta == GLPK.GLP_UP) {
            ub = GLPK.glp_get_row_ub(prob, row);
            if (ub < lhs) {
                System.out.println("rhs = " + ub + " result= " + (lhs));
                return false;
            }
        } else if (sta == GLPK.GLP_FX) {
            ub = GLPK.glp_get_row_ub(prob, row);
            // Fixed rows compare for exact equality, with no tolerance.
            if (ub != lhs) {
                return false;
            }
        } else if (sta == GLPK.GLP_DB) {
            lb = GLPK.glp_get_row_lb(prob, row);
            ub = GLPK.glp_get_row_ub(prob, row);
            if (lb > lhs || ub < lhs) {
                return false;
            }
        } else if (sta != GLPK.GLP_FR) {
            System.out.println("Unknown Type=" + sta);
        }
        return true;
    }
}
