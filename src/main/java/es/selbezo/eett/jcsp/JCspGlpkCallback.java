/*
 * Drives cut generation and solution capture from inside GLPK's branch-and-cut search: GLPK calls
 * callback with a tree handle, and the reason code picks the action. On the very first call it
 * gives GLPK the heuristic suppression from jCsp.heuristicManager as a starting integer solution.
 * On GLP_IROWGEN it reads the current LP relaxation, lets jCsp.problemManager drop cells and add
 * capacity and 1D bridge rows, and trims rows every second cutting round. On GLP_IBINGO it writes
 * each integer solution to a numbered file. Problem data, the GLPK problem and the output helpers
 * are all reached through the shared JCsp object.
 */
package es.selbezo.eett.jcsp;

import java.io.File;

import org.gnu.glpk.GLPK;
import org.gnu.glpk.GLPKConstants;
import org.gnu.glpk.GlpkCallbackListener;
import org.gnu.glpk.SWIGTYPE_p_double;
import org.gnu.glpk.glp_tree;

public class JCspGlpkCallback implements GlpkCallbackListener {

    /**
     * Static, so it is shared by every instance of this class in the run; the first callback
     * clears it and JCsp sets it back for each file, so each file gets its initial solution.
     */
    static boolean first = true;
    /**
     * Counts cutting rounds; set to 1 when the initial solution is supplied and raised by one in
     * each round that generates capacity rows.
     */
    int iteration = 0;
    /**
     * Rows added since the last GLP_ISELECT, minus rows removed by cleanRows; passed to cleanRows
     * as its count argument.
     */
    int numRowsBranch = 0;
    private JCsp jCsp;

    public JCspGlpkCallback(JCsp jcsp) {
        this.jCsp = jcsp;
    }

    @Override
    public void callback(glp_tree t) {
        // Only Branch & Cut (resolution type 1) works inside GLPK's search; Cut & Branch adds its
        // rows between solves on a presolved problem.
        if (jCsp.setting.getResolutionType() != CspData.TYPE_BC) {
            return;
        }

        /*
         * First solution. Initial solution from heuristic.
         */
        if (first) {
            // The heuristic array is read at indexes 1..ncell, so it must hold at least ncell+1
            // entries.
            Double[] feasibleSuppression = jCsp.heuristicManager.getInitialSuppression();
            iteration = 1;
            // --------- Solucion Inicial ---------------------------------------------------------------------------
            SWIGTYPE_p_double values = GLPK.new_doubleArray(1 + jCsp.cspData.ncell);

            // GLPK arrays are 1-based: values has ncell+1 slots and slot 0 is left unused, so slot
            // i carries cell i.
            for (int i = 1; i <= jCsp.cspData.ncell; i++) {
                GLPK.doubleArray_setitem(values, i, feasibleSuppression[i]);                
            }

            // Offers the heuristic vector to GLPK as a candidate integer solution; the return code
            // is only printed in debug mode and does not change the flow.
            int res = GLPK.glp_ios_heur_sol(t, values);
            
            if (jCsp.setting.isDebug()) {
                System.out.println("RES = " + res);
            }

            // The value 0.0 marks the bound as not set yet; the GLP_IROWGEN branch replaces it
            // with the first LP value that yields no capacity rows.
            jCsp.statData.setLowerBound(0.0);
            // ------------------------------------------------------------------------------------------------------
            first = false;
        }

        // The initial-solution block runs on whatever reason comes first; the reason is still
        // dispatched afterwards, so that same call is also handled normally.
        int reason = GLPK.glp_ios_reason(t);

        if (reason == GLPKConstants.GLP_ISELECT) {
            // Se puede seleccionar el siguiente nodo del árbol
            if (jCsp.setting.isDebug()) {
                System.out.println("GLPKConstants.GLP_ISELECT");
            }
            // A new node is about to be processed, so the count of rows added within a node starts
            // over.
            numRowsBranch = 0;

        } else if (reason == GLPKConstants.GLP_IPREPRO) {
            // Se ha entrado en el preprocessing
            if (jCsp.setting.isDebug()) {
                System.out.println("GLPKConstants.GLP_IPREPRO");
            }

        } else if (reason == GLPKConstants.GLP_IHEUR) {
            if (jCsp.setting.isDebug()) {
                System.out.println("GLPKConstants.GLP_IHEUR");
            }

        } else if (reason == GLPKConstants.GLP_ICUTGEN) {
            if (jCsp.setting.isDebug()) {
                System.out.println("GLPKConstants.GLP_ICUTGEN");
            }

        } else if (reason == GLPKConstants.GLP_IBRANCH) {
            // Hemos entrado en un callback de tipo Branching
            if (jCsp.setting.isDebug()) {
                System.out.println("GLPKConstants.GLP_IBRANCH");
            }

        } else if (reason == GLPKConstants.GLP_IBINGO) {
            // Se ha encontrado una solución (no variable es fraccionaria)
            if (jCsp.setting.isDebug()) {
                System.out.println("GLPKConstants.GLP_IBINGO");
            }

            // Integer totals of val and w over the cells taken as suppressed in the MIP solution;
            // they are only printed.
            int zValue = 0, zWeight = 0;

            for (int i = 1; i <= jCsp.cspData.ncell; i++) {
                jCsp.xSol[i] = GLPK.glp_mip_col_val(jCsp.prob, i);
                // A cell counts as suppressed when its value exceeds 1 - 1e-05; e.g. 0.999995 +
                // 0.00001 = 1.000005 > 1 counts, while 0.5 does not.
                if (jCsp.xSol[i] + CspData.ZERO > 1.0) {
                    zValue = zValue + jCsp.cspData.val[i];
                    zWeight = zWeight + jCsp.cspData.w[i];
                }
            }

            if (jCsp.setting.isDebug()) {
                System.out.println("zValue=" + zValue + " zWeight=" + zWeight);
            }

            // The name is the input name up to and including its last dot, then "sol" and the
            // counter: "table.csp" with nSol becoming 3 gives "table.sol3"; a name with no dot
            // gives pos -1 and just "sol3".
            int pos = jCsp.inputFile.getName().lastIndexOf('.');
            // Incremented before the name is built, so the first solution file ends in sol1.
            jCsp.nSol++;
            String solFile = jCsp.inputFile.getName().substring(0, pos + 1) + "sol" + jCsp.nSol;
            File file = new File(jCsp.setting.getOutputDirectory(), solFile);

            jCsp.printer.writeOutputFile(jCsp.xSol, file);

        } else if (reason == GLPKConstants.GLP_IROWGEN) {
            // Se requiere la generación de restricciones para la formulación
            // Callback should retrieve and analyze primal/dual solutions (if available) and then
            // add one or more rows (if needed) and then again specify reason = GLP_IROWGEN
            if (jCsp.setting.isDebug()) {
                System.out.println("GLPKConstants.GLP_IROWGEN");
            }
            // Runs before any other step of this branch, on the same tree handle.
            jCsp.problemManager.getConstraintStat(t);

            // Validamos que haya solución
            if (GLPK.glp_get_status(jCsp.prob) != GLPK.GLP_OPT) {
                // A non-optimal LP status is reported but does not stop the branch; the objective
                // and primal values below are still read.
                System.out.println("Bad status ---- STATUS = " + GLPK.glp_get_status(jCsp.prob));
                jCsp.printer.printStatus(GLPK.glp_get_status(jCsp.prob));
            }

            double z = GLPK.glp_get_obj_val(jCsp.prob);
            if (jCsp.setting.isDebug()) {
                System.out.println("zActual=" + z);
            }

            int currNode = GLPK.glp_ios_curr_node(t);
            int borrados = 0;

            // alpha is the gap between zMax and the current LP objective; e.g. zMax 120 and z 100
            // give 20, and only a positive gap lets deleteUselessCells run.
            double alpha = jCsp.zMax - z;

            if (alpha > 0.0) {
                borrados = jCsp.problemManager.deleteUselessCells(alpha, jCsp.prob);
                if (jCsp.setting.isDebug()) {
                    System.out.println("Deleted cells (x_i = 0) = " + borrados + " curr_node=" + currNode + " zMax=" + jCsp.zMax + " zActual=" + z);
                }
            } else {
                if (jCsp.setting.isDebug()) {
                    System.out.println("zMax >= currentZ curr_node=" + currNode);
                }
            }

            // Recogemos el valor de las variables
            Double[] xSol = new Double[1 + jCsp.cspData.ncell];
            // Takes the LP primal values of columns 1..ncell; slot 0 of this local xSol stays
            // null.
            for (int i = 1; i <= jCsp.cspData.ncell; i++) {
                xSol[i] = GLPK.glp_get_col_prim(jCsp.prob, i);
            }

            // Zero capacity rows means the LP point broke no table, which leads to branching; any
            // other count adds bridge rows and may trigger cleaning.
            int numEquationsCa = jCsp.problemManager.generateRows(jCsp.prob, xSol);
            if (jCsp.setting.isDebug()) {
                System.out.println("Capacity contraints generated = " + numEquationsCa);
            }

            // Si no se generan restriccines de Capacidad (No se ha violado ninguna tabla)
            if (numEquationsCa == 0) {
                // The bound is taken only while it is still below 1e-05, i.e. still the 0.0 set on
                // the first call; if z itself is below 1e-05 it stays unset and a later round may
                // set it.
                if (jCsp.statData.getLowerBound() < CspData.ZERO) {
                    jCsp.statData.setLowerBound(z);
                    System.out.println("Initial lower bound: " + z + "  ==> Start branching");
                }

                if (jCsp.setting.isDebug()) {
                    System.out.println("No capacity constraints generated  ==> branching");
                }

            } else { // Se generan restricciones de Capacidad (Se han violado tablas)

                // Bridge rows are generated only in rounds that produced capacity rows, from the
                // same xSol.
                int numEquations1dBridge = jCsp.problemManager.generateRowsBridge1D(jCsp.prob, xSol);
                if (jCsp.setting.isDebug()) {
                    System.out.println("Generated " + numEquations1dBridge + " 1D bridge constraints.");
                }

                numRowsBranch = numRowsBranch + numEquationsCa + numEquations1dBridge;

                iteration++;

                if (jCsp.setting.isDebug()) {
                    System.out.println("Problem rows=" + GLPK.glp_get_num_rows(jCsp.prob) + " cols=" + GLPK.glp_get_num_cols(jCsp.prob));
                }

                int cleanedRows = 0;
                // Since iteration is 1 after the initial solution, the first cutting round makes
                // it 2 and cleans, the second makes it 3 and does not, and so on alternately.
                if (iteration % CspData.CLEAN_ITERATIONS_NUMBER == 0) {
                    cleanedRows = jCsp.problemManager.cleanRows(jCsp.prob, xSol, numRowsBranch);
                    if (jCsp.setting.isDebug()) {
                        System.out.println("Cleaned rows " + cleanedRows);
                    }
                }
                // cleanedRows stays 0 in rounds without cleaning, so the count only shrinks when
                // cleanRows ran.
                numRowsBranch = numRowsBranch - cleanedRows;
            }
        } else if (jCsp.setting.isDebug()) {
            System.out.println("Unknown reason");
        }
    }
}
