/*
 * Reports a cell-suppression solution held in the shared CspData singleton, in several forms:
 * console dumps, a per-input ".sol" or ".heur" file, an ".err" file, a copy of inputs that ran out
 * of time, and one tab-separated line appended to a log. Solution arrays are indexed from 1 to
 * cspData.ncell, and a cell counts as suppressed when its value is within 1e-05 of 1. Output names
 * and folders come from the Setting singleton and the file passed to setInputFile. That setter
 * must be called before any write method, because each of them derives its file name from
 * inputFile.
 */
package es.selbezo.eett.jcsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.gnu.glpk.GLPK;

public class CspPrinter {

	private CspData cspData = CspData.getInstance();
	private Setting setting = Setting.getInstance();
	private StatisticData statData = StatisticData.getInstance();
	/**
	 * Static and reopened in append mode on every writeLog call, so each call adds exactly one
	 * line and closes the file again.
	 */
	static FileWriter fWrLog;
	private File inputFile;
	private static CspPrinter instance = null;

	public void setInputFile(File inputFile) {
		this.inputFile = inputFile;
	}

	public static CspPrinter getInstance() {
		if (instance == null) {
			instance = new CspPrinter();
		}
		return instance;
	}

	private CspPrinter() {
	}

	/**
	 * Prints every cell's value and weight, then sums weight and value over cells with x[k] >
	 * 0.99999; for example 0.999995 counts as suppressed, while 0.9999 does not.
	 */
	void printSolution(Double[] x, String msg) {
		double zMin = 0;
		double valHeur = 0;
		String supr = "[", weights = "[";
		for (int k = 1; k <= cspData.ncell; k++) {
			if (x[k] + CspData.ZERO > 1) {
				zMin += cspData.w[k];
				valHeur += cspData.val[k];
			}
			supr += '\t' + " " + x[k];
			weights += '\t' + " " + cspData.w[k];
		}
		supr += ("]");
		weights += ("]");
		System.out.println("******* Begin " + msg + " *******");
		System.out.println("SUPRS = " + supr);
		System.out.println("Weights = " + weights);
		System.out.println("zHeur = " + zMin);
		System.out.println("valHeur = " + valHeur);
		System.out.println("******* End " + msg + " *******");
	}

	void writeSolveError(int res) {
		// For "t1.csp" indx is 2, so the path becomes "t1.err"; for a name with no dot indx is -1
		// and the substring is empty, giving just "err". It is written in the errors directory.
		int indx = inputFile.getName().lastIndexOf('.');
		String path = inputFile.getName().substring(0, indx + 1) + "err";
		File outputFile = new File(setting.getErrorsDirectory(), path);
		FileWriter fWrOut = null;
		try {
			fWrOut = new FileWriter(outputFile);
			fWrOut.write("Solution not found" + "  RES= " + res + '\n');
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fWrOut != null) {
				try {
					fWrOut.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Names the result after the input file, using the ".sol" extension for a solver result and
	 * ".heur" when initSol is set, and writes it under the output directory.
	 */
	void writeOutput(Double[] solution, boolean exTime, boolean initSol) {
		File outputFile;
		String path;
		int indx = inputFile.getName().lastIndexOf('.');
		if (!initSol) {
			path = inputFile.getName().substring(0, indx + 1) + "sol";
		} else {
			path = inputFile.getName().substring(0, indx + 1) + "heur";
		}
		outputFile = new File(setting.getOutputDirectory(), path);
		writeOutputFile(solution, outputFile);
		// When the time limit was exceeded, the untouched input file is also copied into the
		// exceeded-time directory, under its own name, so it can be rerun later.
		if (exTime) {
			outputFile = new File(setting.getExcededTimeDirectory(), inputFile.getName());
			this.fileCopy(this.inputFile, outputFile);
		}
	}

	/**
	 * Writes "name=value" for each suppressed cell and then two totals, summing w and val over the
	 * same cells; the last line has no trailing newline.
	 */
	void writeOutputFile(Double[] solution, File outputFile) {
		FileWriter fWrOut = null;
		int zMin = 0;
		int valMin = 0;
		try {
			if (setting.isDebug())
				System.out.println(outputFile.getAbsolutePath());
			fWrOut = new FileWriter(outputFile);
			for (int i = 1; i <= cspData.ncell; i++) {
				if (solution[i] + CspData.ZERO > 1) {
					String vName = cspData.hashVars.get(i);
					fWrOut.write(vName + "=" + solution[i] + '\n');
					if (setting.isDebug())
						System.out.println(cspData.hashVars.get(i) + "=" + solution[i]);
					zMin += cspData.w[i];
					valMin += cspData.val[i];
					// Any key in removedHashVars whose mapped name equals the written variable is
					// also written as suppressed ("key=1.0"), so names mapped onto a kept cell
					// share its status.
					if (cspData.removedHashVars != null) {
						for (String key : cspData.removedHashVars.keySet()) {
							if (cspData.removedHashVars.get(key).equals(vName)) {
								fWrOut.write(key + "=1.0" + '\n');
								if (setting.isDebug())
									System.out.println(key + "=1.0");
							}
						}
					}
				}
			}
			fWrOut.write("Total weighted information lost zWeight* = " + zMin + '\n');
			if (setting.isDebug())
				System.out.println("Total weighted information lost zWeight* = " + zMin);
			fWrOut.write("Total information lost zVal* = " + valMin);
			if (setting.isDebug())
				System.out.println("Total information lost zVal* = " + valMin);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fWrOut != null) {
				try {
					fWrOut.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies in 256-byte chunks; an IOException is only printed, so the target may be left partly
	 * written, and each stream is closed separately so a failure closing one still closes the
	 * other.
	 */
	void fileCopy(File inFile, File outFile) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(inFile);
			out = new FileOutputStream(outFile);
			byte[] buf = new byte[256];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			System.err.println(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Appends one CRLF-terminated line: input file, cell count, equation count, primary count,
	 * secondary count (suppressed cells minus primaries), weight of x and of x2, lower bound,
	 * elapsed seconds, method and the cut counters.
	 */
	void writeLog(Double[] x, Double[] x2, String method) {
		int zWeight = 0;
		int zWeight2 = 0;
		int sol = 0;
		try {
			fWrLog = new FileWriter(setting.getLogFile(), true);
			fWrLog.write(inputFile + "\t");
			for (int i = 1; i <= cspData.ncell; i++) {
				// Exact comparison with 1, unlike the 1e-05 tolerance used elsewhere, so a value
				// such as 0.999999 is not counted here.
				if (x[i] == 1) {
					zWeight += cspData.w[i];
					sol++;
				}
				if (x2[i] == 1) {
					zWeight2 += cspData.w[i];
				}
			}
			fWrLog.write(cspData.ncell + "\t");
			fWrLog.write(cspData.neqs + "\t");
			fWrLog.write(cspData.nPrimaries + "\t");
			fWrLog.write((sol - cspData.nPrimaries) + "\t");
			fWrLog.write(zWeight + "\t" + zWeight2 + "\t");
			fWrLog.write(statData.getLowerBound() + "\t");

			// Elapsed time is measured from the time stored in statData, which solve sets after
			// building the model.
			long t1 = System.currentTimeMillis();
			fWrLog.write(TimeFormat.millisToSeconds(t1 - statData.getTime(), false) + "\t");

			fWrLog.write(method + "\t");
			fWrLog.write(statData.getNumReg() + "\t" + statData.getNumCap() + "\t" + statData.getNumCover() + "\t"
					+ statData.getNumGomory() + "\t" + statData.getNumMir() + "\t" + statData.getNumClq() + "\t"
					+ statData.getNumUnk() + "\r\n");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fWrLog != null) {
				try {
					fWrLog.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void printFinishTime(long startTime, int m, boolean success, Double[] x, double z) {
		long t = System.currentTimeMillis();
		String s = "NOK";
		if (success) {
			s = "OK";
		}
		System.out.println("checkRemoveKeySUP key=" + m + " time=" + (t - startTime) + " ms SUP " + s + " zSUP="
				+ getTotalSolutionWeight(x) + " value=" + z);
	}

	/**
	 * Weights each cell by its value rather than a 0/1 test, so fractional values count in
	 * proportion: x=0.5 with w=4 adds 2; values at or below 1e-05 are skipped.
	 */
	public double getTotalSolutionWeight(Double[] x) {
		double z = 0;
		for (int i = 1; i <= cspData.ncell; i++) {
			if (x[i] > CspData.ZERO) {
				z += cspData.w[i] * x[i];
			}
		}
		return z;
	}

	public void printSuppression(Double[] x, String msg) {
		double z = 0;
		double valMin = 0;
		String supr = "[", weights = "[";
		for (int i = 1; i <= cspData.ncell; i++) {
			if (x[i] + CspData.ZERO > 1) {
				z += cspData.w[i];
				valMin += cspData.val[i];
			}
			supr += '\t' + " " + x[i];
			weights += '\t' + " " + cspData.w[i];
		}
		supr += ("]");
		weights += ("]");
		System.out.println("******* Begin " + msg + " *******");
		System.out.println("SUPRS = " + supr);
		System.out.println("Weights = " + weights);
		System.out.println("zHeur = " + z);
		System.out.println("valHeur = " + valMin);
		System.out.println("******* End " + msg + " *******");
	}

	/**
	 * Maps a GLPK status code to its constant name; any other code prints "UNKNOWN STATUS".
	 */
	public void printStatus(int st) {
		if (st == GLPK.GLP_FEAS) {
			System.out.println("STATUS GLP_FEAS");
		} else if (st == GLPK.GLP_INFEAS) {
			System.out.println("STATUS GLP_INFEAS");
		} else if (st == GLPK.GLP_NOFEAS) {
			System.out.println("STATUS GLP_NOFEAS");
		} else if (st == GLPK.GLP_UNBND) {
			System.out.println("STATUS GLP_UNBND");
		} else if (st == GLPK.GLP_UNDEF) {
			System.out.println("STATUS GLP_UNDEF");
		} else if (st == GLPK.GLP_OPT) {
			System.out.println("STATUS GLP_OPT");
		} else {
			System.out.println("UNKNOWN STATUS");
		}
	}
}
