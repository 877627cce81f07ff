/*
 * Runs the whole cell-suppression solve for one input file. It resets shared state, reads the
 * data, builds the MIP through CspProblemManager and gets an upper bound zMax from the initial
 * heuristic. Then it solves with GLPK according to the resolution type. Type 0 repeats the integer
 * solve, adding rows generated from each solution until none are produced or the time limit
 * passes. Type 1 solves the LP relaxation once and then the MIP once, and any other type just
 * writes the heuristic suppression. All results go through CspPrinter.
 */
package es.selbezo.eett.jcsp;

import java.io.File;
import java.io.IOException;

import org.gnu.glpk.GLPK;
import org.gnu.glpk.GlpkCallback;
import org.gnu.glpk.glp_iocp;
import org.gnu.glpk.glp_prob;
import org.gnu.glpk.glp_smcp;

public class JCsp {

	public Setting setting = Setting.getInstance();
	public CspData cspData;
	public StatisticData statData;
	public CspReader reader;
	public CspPrinter printer;
	public CspHeuristicManager heuristicManager;
	public CspProblemManager problemManager;

	glp_prob prob;
	public int[] x;
	public Double[] xSol = null;

	public int iName = 1;

	double zMax;

	enum ConstraintType {
		UPL, LPL, SPL
	}

	glp_prob attackerProblem;
	File inputFile;

	/**
	 * Reset to 0 for each file; on a type 1 timeout, a value of 0 makes the heuristic suppression
	 * be written instead of xSol.
	 */
	public int nSol = 0;

	public JCsp() {
		super();
		
		// Registered once per JCsp instance, and the callback receives this object, so it sees the
		// fields that solve updates.
		GlpkCallback.addListener(new JCspGlpkCallback(this));
	}
	/**
	 * Reads the input file and runs the selected algorithm
	 * 
	 * @throws IOException
	 */
	void solve(File inputFile) throws IOException {

		// Must run before reading so that bounds, counters and GLPK problems left by a previous
		// file do not carry over.
		initVariables();

		try {
			// A return value of -1 from readData ends this file with no output at all.
			if (reader.readData(inputFile) == -1) {
				return;
			}
			if (!setting.isEd()) {
				reader.cleanMatrix(); 
			}
			printer = CspPrinter.getInstance();
			printer.setInputFile(inputFile);
			heuristicManager = CspHeuristicManager.getInstance();

			problemManager = new CspProblemManager(this);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// Files with no primary suppression are reported and skipped, since they need no
		// protection.
		if (cspData.nPrimaries >= 1) { //-- Testing file that has not confidential
			problemManager.buildMIP();

			long t0 = System.currentTimeMillis();
			// This start time is what writeLog later subtracts to report total elapsed seconds.
			statData.setTime(t0);
			GLPK.glp_delete_prob(attackerProblem);
			attackerProblem = Attacker.buildAttacker(prob, cspData, 1);
			
			// Sized ncell + 1 so that cells can be indexed from 1, matching GLPK column numbering;
			// index 0 is never used.
			xSol= new Double[1 + cspData.ncell];

			// Populate primary suppressions
			Suppression suppr = Suppression.getInstance();
			suppr.populatePrimarySup(xSol);


			// Heurestics
			heuristicManager.setCspProblem(prob);
			zMax = heuristicManager.initialHeuristic(inputFile);

			// Run garbage collector
			System.gc();

			switch (setting.getResolutionType()) {
			case CspData.TYPE_CB: // C and B
				glp_iocp iocp = new glp_iocp();
				GLPK.glp_init_iocp(iocp);
				iocp.setPresolve(GLPK.GLP_ON);
				iocp.setCov_cuts(GLPK.GLP_ON);
				iocp.setGmi_cuts(GLPK.GLP_ON);
				iocp.setClq_cuts(GLPK.GLP_ON);
				iocp.setMir_cuts(GLPK.GLP_ON);
				iocp.setFp_heur(GLPK.GLP_ON);
				
				boolean end = false;
				boolean timeout = false;
				int dtime = 0;
				long tt0 = System.currentTimeMillis();
				while (!end && !timeout) {
					t0 = System.currentTimeMillis();
					dtime = (int) (t0 - tt0);
					// dtime is the time spent so far in milliseconds, and each solve gets only
					// what remains: with T_LIMIT 60000 and 20000 ms used, tm_lim becomes 40000.
					if(dtime > CspData.T_LIMIT) {
						timeout=true;
						xSol =heuristicManager.getInitialSuppression();
						break;
					}else {
						iocp.setTm_lim(CspData.T_LIMIT-dtime);
					}
					int res = GLPK.glp_intopt(prob, iocp);

					if (res == 0) {
						String sx = "";
						for (int i = 1; i <= cspData.ncell; i++) {
							xSol[i] = GLPK.glp_mip_col_val(prob, i);
							sx += xSol[i] + ", ";
						}
						double zActual = suppr.getSuppressionTotal(xSol);
						if (setting.isDebug())
							System.out.println("Z*= " + zActual + " X=" + sx);
						// Cells are deleted only when this solution weighs strictly less than the
						// heuristic bound zMax.
						if (zMax - zActual > 0) {
							int kc = problemManager.deleteUselessCells(dtime, prob);
							if (setting.isDebug())
								System.out.println("Deleted cells (x_i = 0) = " + kc + " curr_node=NA" + " zMax=" + zMax
										+ " zActual=" + zActual);
						} else {
							if (setting.isDebug())
								System.out.println("zMax >= currentZ");
						}
						int salida=0;
						int correctCuts = 0;
						// A positive count means new constraints were added from xSol, so the loop
						// solves again; zero means xSol satisfies them and is written as the final
						// result.
						if ((salida = problemManager.generateRows(prob, xSol)) > 0) {
							System.out.println(salida + " generated rows");
						} else {
							end = true;
							printer.writeOutput(xSol, false, false);
							long t11 = System.currentTimeMillis();
							System.out.println("Total time ->" + (((t11 - tt0) / 1000)) + " secs");
						}
					}else if (res == GLPK.GLP_ETMLIM) {
						xSol = heuristicManager.getInitialSuppression();
						printer.writeOutput(heuristicManager.getInitialSuppression(), true, false);
						end = true;
					} else {
						System.out.println("Solution not found" + " RES= " + res);
						printer.writeSolveError(res);
						end = true;
					}
				}
				if(timeout) {
					System.out.println("Timeout");
					printer.writeOutput(heuristicManager.getInitialSuppression(), true,false);
				}
				// The log line compares the final xSol with the heuristic suppression.
				printer.writeLog(xSol, heuristicManager.getInitialSuppression(), "C&B");
				break;
			case CspData.TYPE_BC: // B and C
				glp_smcp parm = new glp_smcp();
				GLPK.glp_init_smcp(parm);
				// With presolve left off, glp_intopt needs an optimal LP basis, so an advanced
				// basis is built and the simplex method is run first.
				GLPK.glp_adv_basis(prob, 0);
				GLPK.glp_simplex(prob, parm);

				glp_iocp iocp2 = new glp_iocp();

				GLPK.glp_init_iocp(iocp2);
				iocp2.setCov_cuts(GLPK.GLP_ON);
				iocp2.setGmi_cuts(GLPK.GLP_ON);
				iocp2.setClq_cuts(GLPK.GLP_ON);
				iocp2.setMir_cuts(GLPK.GLP_ON);
				iocp2.setFp_heur(GLPK.GLP_ON);
				iocp2.setSr_heur(GLPK.GLP_OFF);
				iocp2.setTm_lim(CspData.T_LIMIT);

				long tt1 = System.currentTimeMillis();
				int res2 = GLPK.glp_intopt(prob, iocp2);

				if (res2 == 0) {
					for (int i = 1; i <= cspData.ncell; i++) {
						xSol[i] = GLPK.glp_mip_col_val(prob, i);
					}
					printer.writeOutput(xSol, false, false);
					if (setting.isDebug()) {
						long t11 = System.currentTimeMillis();
						System.out.println("Total time ->" + (((t11 - tt1) / 1000)) + " secs");
					}
				} else if (res2 == GLPK.GLP_ETMLIM) {
					if (setting.isDebug())
						 System.out.println("Timeout ");
					
					if (nSol == 0) {
						xSol =heuristicManager.getInitialSuppression();
					}
					printer.writeOutput(xSol, true,false);
				} else {
					System.out.println("Solution not found" + " RES= " + res2);
					printer.writeSolveError(res2);
				}
				printer.writeLog(xSol, heuristicManager.getInitialSuppression(), "B&C");
				break;
			default:
				printer.writeOutput(heuristicManager.getInitialSuppression(), false, false);
			}
			// Frees the GLPK problem for this file; the second GLPK problem is freed in
			// initVariables when the next file starts.
			GLPK.glp_delete_prob(prob);
		} else {
			System.out.println("File: " + inputFile + " without confidential cells.");
		}
	}

	/**
	 * Deletes the GLPK problem left from a previous file before creating a fresh empty one, so
	 * only one such problem is held at a time.
	 */
	private void initVariables() {
		cspData = CspData.getInstance();
		cspData.removedCols = null;
		statData = StatisticData.getInstance();
		statData.setLowerBound(0);
		statData.setDefault();
		reader = CspReader.getInstance();
		this.zMax = 0;
		this.iName = 1;
		this.xSol = null;
		nSol = 0;
		JCspGlpkCallback.first = true;
		if (attackerProblem != null) {
			GLPK.glp_delete_prob(attackerProblem);
		}
		attackerProblem = GLPK.glp_create_prob();
	}


}
