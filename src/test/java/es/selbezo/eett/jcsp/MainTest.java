/*
 * Runs jcsp through Main in a child JVM, as a user starts it, on small tables written here, and
 * checks the files it writes. A pattern protects when, with the cells outside it fixed to their
 * values, each primary cell can still range from value - lpl to value + upl; GLPK checks this
 * against equations built here from the cell coordinates.
 */
package es.selbezo.eett.jcsp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;

import org.gnu.glpk.GLPK;
import org.gnu.glpk.SWIGTYPE_p_double;
import org.gnu.glpk.SWIGTYPE_p_int;
import org.gnu.glpk.glp_prob;
import org.gnu.glpk.glp_smcp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * JUnit injects a new empty directory for each test, and run starts the child JVM in it, so
     * relative paths such as outputs/, errors/, exTime and the tables written by table all resolve
     * inside it and tests never see each other's files.
     */
    @TempDir
    File dir;

    /** The example table's 2D values (totals added by table), primaries (1,1) and (2,2). */
    static final int[] SIZES_2D = {3, 3};
    /**
     * Interior values of a 3 by 3 table in row-major order; with a total row and column the table
     * grows to 4 by 4 = 16 cells, where cell 5 is (1,1) and cell 10 is (2,2).
     */
    static final int[] VALUES_2D = {20, 15, 10, 12, 30, 18, 8, 25, 22};
    /**
     * Keys as the .sol file writes them, row and column joined by a space, which is the form
     * pattern returns.
     */
    static final Set<String> PATTERN_2D = Set.of("1 1", "1 2", "2 1", "2 2");

    /** Two cells that always stay equal make GLPK answer RES= 4 when duplicates are kept. */
    static final String ERROR_TABLE = "0\n5\nT 40 40 s 0 1000 0 0 0\na 10 10 u 0 1000 2 2 0\n"
            + "b 5 5 s 0 1000 0 0 0\nc 25 25 s 0 1000 0 0 0\na2 10 10 s 0 1000 0 0 0\n2\n"
            + "tot: (T -1) (a 1) (b 1) (c 1)\ndup: (a -1) (a2 1)\n";

    /**
     * Starts Main with the same java binary and classpath as the test JVM, and merges stderr into
     * stdout so the returned text holds both. The output is read to the end before waitFor, so the
     * child never blocks on a full pipe; the exit code is checked with that output as the failure
     * message.
     */
    String run(int exitCode, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "es.selbezo.eett.jcsp.Main"));
        command.addAll(List.of(args));
        // List.contains compares whole arguments, so a caller's "-td" does not count as "-t" and
        // the default limit of 20 is still added.
        if (!command.contains("-t")) {
            command.addAll(List.of("-t", "20"));
        }
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(exitCode, process.waitFor(), out);
        return out;
    }

    /** Writes a generated table: interior values in row-major order, totals added. */
    File table(String name, int[] sizes, int[] values, int[] primaries, double protection) throws IOException {
        // Each dimension gains one position, coordinate 0, for its totals, so ext[k] = size + 1
        // and n is their product: sizes {3, 3} give ext {4, 4} and n = 16.
        int d = sizes.length, n = 1;
        int[] ext = new int[d];
        for (int k = 0; k < d; k++) {
            ext[k] = sizes[k] + 1;
            n *= ext[k];
        }
        int[] val = new int[n];
        // Cells are visited in the row-major order that coords decodes, and v advances only on
        // interior cells (no coordinate 0), so values is consumed in the interior's own row-major
        // order.
        for (int c = 0, v = 0; c < n; c++) {
            int[] co = coords(c, ext);
            if (Arrays.stream(co).allMatch(x -> x > 0)) {
                int value = values[v++];
                // Each of the 2^d masks zeroes a chosen subset of coordinates, so the value is
                // added to the cell itself (mask 0) and to every total that covers it. For (1,2) =
                // 15 with ext {4, 4}, masks 0 to 3 add 15 to cells 6, 2, 4 and 0.
                for (int mask = 0; mask < (1 << d); mask++) {
                    int t = 0;
                    for (int k = 0; k < d; k++) {
                        t = t * ext[k] + ((mask >> k & 1) == 1 ? 0 : co[k]);
                    }
                    val[t] += value;
                }
            }
        }
        // Primary cells are given as indices into the extended grid, the same numbering cell
        // produces.
        Set<Integer> prim = new HashSet<>();
        for (int p : primaries) {
            prim.add(p);
        }
        StringBuilder sb = new StringBuilder(d + "\n");
        for (int s : sizes) {
            sb.append(s).append(' ');
        }
        sb.append('\n');
        // Each line is the coordinates, the value twice, u for a primary or s otherwise, bounds 0
        // and 100000, then the same protection level twice and a 0. The level is floor(value *
        // protection) for primaries and 0 for the rest: (1,1) = 20 at 0.25 gives 5.0.
        for (int c = 0; c < n; c++) {
            double pl = prim.contains(c) ? Math.floor(val[c] * protection) : 0;
            for (int x : coords(c, ext)) {
                sb.append(x).append(' ');
            }
            sb.append(val[c] + " " + val[c] + (prim.contains(c) ? " u" : " s") + " 0 100000 " + pl + " " + pl + " 0\n");
        }
        File f = new File(dir, name);
        Files.writeString(f.toPath(), sb.toString());
        return f;
    }

    /**
     * Inverse of cell, with the last coordinate varying fastest: c = 10 with ext {4, 4} gives 10 %
     * 4 = 2, then 2 % 4 = 2, so (2,2).
     */
    static int[] coords(int c, int[] ext) {
        int[] co = new int[ext.length];
        for (int k = ext.length - 1; k >= 0; k--) {
            co[k] = c % ext[k];
            c /= ext[k];
        }
        return co;
    }

    /**
     * Row-major index over the extended grid: ext {3, 4, 3} and (1, 2, 1) give (1 * 4 + 2) * 3 + 1
     * = 19.
     */
    static int cell(int[] ext, int... co) {
        int c = 0;
        for (int k = 0; k < ext.length; k++) {
            c = c * ext[k] + co[k];
        }
        return c;
    }

    /**
     * Primaries 5 and 10 are (1,1) and (2,2) of the 4 by 4 extended grid, each protected by a
     * quarter of its value.
     */
    File table2d(String name) throws IOException {
        return table(name, SIZES_2D, VALUES_2D, new int[] {5, 10}, 0.25);
    }

    /** A 2 by 3 by 2 table on which Branch & Cut generates rows. */
    File table3d(String name) throws IOException {
        // Primaries are (1,2,1) and (2,1,2) of the 3 by 4 by 3 extended grid, that is, cells 19
        // and 29.
        return table(name, new int[] {2, 3, 2}, new int[] {9, 4, 7, 3, 8, 6, 5, 2, 7, 9, 4, 6}, new int[] {cell(new int[] {3, 4, 3}, 1, 2, 1), cell(new int[] {3, 4, 3}, 2, 1, 2)}, 0.3);
    }

    /** A 9 by 10 table whose first relaxed solution leaves primaries unprotected. */
    File bigTable() throws IOException {
        int[] values = {18, 73, 98, 9, 33, 16, 64, 98, 58, 61, 84, 49, 27, 13, 63, 4, 50, 56, 78, 98, 99, 1, 90, 58, 35,
            93, 30, 76, 14, 41, 4, 3, 4, 84, 70, 2, 49, 88, 28, 55, 93, 4, 68, 29, 98, 57, 64, 71, 30, 45, 30, 87, 29,
            98, 59, 38, 3, 54, 72, 83, 13, 24, 81, 93, 38, 16, 96, 43, 93, 92, 65, 55, 65, 86, 25, 39, 37, 76, 64, 65,
            51, 76, 5, 62, 32, 96, 52, 54, 86, 23};
        // Indices into the 10 by 11 extended grid: 24 decodes as 24 / 11 = 2 remainder 2, so
        // (2,2).
        int[] primaries = {24, 62, 63, 73, 89, 104, 106, 109};
        return table("big.csp", new int[] {9, 10}, values, primaries, 0.15);
    }

    /**
     * Keeps the name before '=' on each line containing "=1.0", that is, each cell the solution
     * suppresses. A TreeSet still equals a Set.of with the same members, because Set equality
     * compares contents only.
     */
    Set<String> pattern(File sol) throws IOException {
        Set<String> keys = new TreeSet<>();
        for (String line : Files.readAllLines(sol.toPath())) {
            if (line.contains("=1.0")) {
                keys.add(line.split("=")[0].trim());
            }
        }
        return keys;
    }

    /**
     * (?s) lets .* span newlines, so the whole text is replaced by the digits after "zWeight* = ".
     * If that text is absent, replaceAll returns it unchanged and parseInt throws, which fails the
     * test.
     */
    static int weight(File sol) throws IOException {
        String text = Files.readString(sol.toPath());
        return Integer.parseInt(text.replaceAll("(?s).*zWeight\\* = (\\d+).*", "$1"));
    }

    /** Asserts that the pattern in sol protects every primary cell of the generated table. */
    void assertProtected(File table, File sol) throws IOException {
        // The first two lines of the table give the dimension count and the sizes, from which ext
        // and n are rebuilt exactly as in table.
        List<String> lines = Files.readAllLines(table.toPath());
        int d = Integer.parseInt(lines.get(0).trim());
        String[] sz = lines.get(1).trim().split("\\s+");
        int[] ext = new int[d];
        int n = 1;
        for (int k = 0; k < d; k++) {
            ext[k] = Integer.parseInt(sz[k]) + 1;
            n *= ext[k];
        }
        Set<String> suppressed = pattern(sol);
        GLPK.glp_term_out(GLPK.GLP_OFF);
        glp_prob lp = GLPK.glp_create_prob();
        GLPK.glp_add_cols(lp, n);
        String[][] cells = new String[n][];
        // Column c + 1 (GLPK counts from 1) stands for cell c. A suppressed cell, matched by its
        // first d fields joined with spaces as in the .sol keys, may move between its file bounds,
        // fields d+3 and d+4; every other cell is fixed at its value.
        for (int c = 0; c < n; c++) {
            cells[c] = lines.get(c + 2).trim().split("\\s+");
            double v = Double.parseDouble(cells[c][d]);
            if (suppressed.contains(String.join(" ", Arrays.copyOf(cells[c], d)))) {
                GLPK.glp_set_col_bnds(lp, c + 1, GLPK.GLP_DB, Double.parseDouble(cells[c][d + 3]),
                        Double.parseDouble(cells[c][d + 4]));
            } else {
                GLPK.glp_set_col_bnds(lp, c + 1, GLPK.GLP_FX, v, v);
            }
        }
        // One equation per line of the table along each dimension: total = sum of the others.
        for (int k = 0; k < d; k++) {
            // A line along dimension k is named by its cell with coordinate 0 in k. With k = 0 and
            // cell (0,1) in 2D, the row is -x(0,1) + x(1,1) + x(2,1) + x(3,1) = 0.
            for (int c = 0; c < n; c++) {
                int[] co = coords(c, ext);
                if (co[k] != 0) {
                    continue;
                }
                int row = GLPK.glp_add_rows(lp, 1);
                GLPK.glp_set_row_bnds(lp, row, GLPK.GLP_FX, 0, 0);
                // GLPK index and coefficient arrays are 1-based, hence the size ext[k] + 1 and the
                // a + 1 positions.
                SWIGTYPE_p_int ind = GLPK.new_intArray(ext[k] + 1);
                SWIGTYPE_p_double coef = GLPK.new_doubleArray(ext[k] + 1);
                for (int a = 0; a < ext[k]; a++) {
                    // co comes fresh from coords, so overwriting its k-th coordinate moves along
                    // the line without touching other data.
                    co[k] = a;
                    GLPK.intArray_setitem(ind, a + 1, cell(ext, co) + 1);
                    GLPK.doubleArray_setitem(coef, a + 1, a == 0 ? -1 : 1);
                }
                GLPK.glp_set_mat_row(lp, row, ext[k], ind, coef);
            }
        }
        glp_smcp parm = new glp_smcp();
        GLPK.glp_init_smcp(parm);
        // Each primary is minimised and then maximised on its own. It passes only if it can reach
        // value - lpl (field d+5) and value + upl (field d+6) within 1e-6: (1,1) = 20 with lpl 5
        // must reach 15 or less. Its coefficient is reset to 0 afterwards so the next objective
        // holds only the next primary.
        for (int c = 0; c < n; c++) {
            if (!cells[c][d + 2].equals("u")) {
                continue;
            }
            double v = Double.parseDouble(cells[c][d]);
            GLPK.glp_set_obj_coef(lp, c + 1, 1);
            for (int dir : new int[] {GLPK.GLP_MIN, GLPK.GLP_MAX}) {
                GLPK.glp_set_obj_dir(lp, dir);
                assertEquals(0, GLPK.glp_simplex(lp, parm));
                double bound = dir == GLPK.GLP_MIN ? v - Double.parseDouble(cells[c][d + 5])
                        : v + Double.parseDouble(cells[c][d + 6]);
                assertTrue(dir == GLPK.GLP_MIN ? GLPK.glp_get_obj_val(lp) <= bound + 1e-6
                        : GLPK.glp_get_obj_val(lp) >= bound - 1e-6, "cell " + c + " unprotected in " + sol);
            }
            GLPK.glp_set_obj_coef(lp, c + 1, 0);
        }
        GLPK.glp_delete_prob(lp);
    }

    File file(String path) {
        return new File(dir, path);
    }

    /**
     * The log must have exactly two lines; the first is not checked and the second, the line for
     * the run, is returned.
     */
    String logLine(File log) throws IOException {
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(2, lines.size());
        return lines.get(1);
    }

    @Test
    void exampleIsSolvedWithTheDefaultMethod() throws Exception {
        // The source path is relative to the test JVM's working directory; only the copy goes into
        // dir.
        Files.copy(Path.of("example/table2d.csp"), file("table2d.csp").toPath());
        run(0, "-f", "table2d.csp", "-t", "20");
        // Primaries (1,1)=20 and (2,2)=30 share the rectangle closed by (1,2)=15 and (2,1)=12, the
        // cheapest pair of secondaries that lets both move by 5: weight 20 + 15 + 12 + 30 = 77.
        assertEquals(PATTERN_2D, pattern(file("outputs/table2d.sol")));
        assertTrue(Files.readString(file("outputs/table2d.sol").toPath()).contains("zWeight* = 77"));
        assertEquals(PATTERN_2D, pattern(file("outputs/table2d.heur")));
        String log = logLine(file("outputs/secret.log"));
        // 16 and 8 match the 4 by 4 table's cells and its 4 + 4 line equations, and 77 is the
        // weight asserted just above.
        assertTrue(log.startsWith("table2d.csp\t16\t8\t2\t2\t77\t"), log);
        assertTrue(log.contains("\tB&C\t"), log);
        // A file that cannot be read is reported as such, not called free of primaries.
        assertFalse(run(0, "-f", "missing.csp").contains("without confidential cells"));
    }

    @Test
    void branchAndCutProtectsEveryPrimary() throws Exception {
        // Before simple rounding was turned off, the pattern found here left primaries unprotected.
        File t = bigTable();
        run(0, "-f", "big.csp");
        assertProtected(t, file("outputs/big.sol"));
        String[] log = logLine(file("outputs/secret.log")).split("\t");
        // The sixth tab field of the log line must be at least the eighth, within 1e-6.
        assertTrue(Double.parseDouble(log[5]) >= Double.parseDouble(log[7]) - 1e-6, String.join(" ", log));
    }

    @Test
    void cutAndBranchMatchesBranchAndCutIn2D3DAnd4D() throws Exception {
        table2d("t2.csp");
        table3d("t3.csp");
        table("t4.csp", new int[] {2, 2, 2, 2}, new int[] {25, 12, 26, 19, 12, 12, 28, 15, 6, 25, 13, 23, 24, 15, 21, 17}, new int[] {cell(new int[] {3, 3, 3, 3}, 1, 1, 1, 1), cell(new int[] {3, 3, 3, 3}, 2, 2, 1, 2)}, 0.3);
        // "-i ." solves every table in dir, so one run covers all three tables, and each method
        // writes into its own output folder.
        String cbOut = run(0, "-i", ".", "-m", "cb", "-o", "cb");
        assertFalse(cbOut.contains("Timeout"), cbOut);
        run(0, "-i", ".", "-m", "bc", "-o", "bc");
        for (String name : List.of("t2", "t3", "t4")) {
            assertProtected(file(name + ".csp"), file("cb/" + name + ".sol"));
            assertEquals(weight(file("bc/" + name + ".sol")), weight(file("cb/" + name + ".sol")), name);
        }
        assertEquals(PATTERN_2D, pattern(file("cb/t2.sol")));
        // Splitting on the C&B field gives four pieces only when three log lines carry it, one per
        // table.
        assertEquals(4, Files.readString(file("cb/secret.log").toPath()).split("\tC&B\t").length);
    }

    @Test
    void heuristicMethodWritesTheHeuristicPattern() throws Exception {
        table2d("t.csp");
        run(0, "-f", "t.csp", "-m", "heur");
        assertEquals(PATTERN_2D, pattern(file("outputs/t.sol")));
        assertEquals(PATTERN_2D, pattern(file("outputs/t.heur")));
        // (2,2) weighs nothing, so every solve of the heuristic lets it rise, not only the first.
        File z = table("z.csp", new int[] {2, 2}, new int[] {10, 5, 5, 20}, new int[] {4}, 0.2);
        // Sets the second number of the (2,2) line, its weight, to 0 while its value stays 20. The
        // primary is cell 4, (1,1) of the 3 by 3 grid, protected by floor(10 * 0.2) = 2.
        Files.writeString(z.toPath(), Files.readString(z.toPath()).replace("2 2 20 20 s", "2 2 20 0 s"));
        run(0, "-f", "z.csp", "-m", "heur");
        assertEquals(Set.of("1 1", "1 2", "2 1", "2 2"), pattern(file("outputs/z.sol")));
    }

    @Test
    void outputAndLogGoWhereTheyName() throws Exception {
        table2d("t.csp");
        run(0, "-f", "t.csp", "-o", "res", "-l", "run.log");
        assertEquals(PATTERN_2D, pattern(file("res/t.sol")));
        assertEquals(PATTERN_2D, pattern(file("res/t.heur")));
        assertTrue(logLine(file("run.log")).startsWith("t.csp\t16\t8\t2\t2\t77\t"));
        // With -o given, the default outputs folder must not be created at all.
        assertFalse(file("outputs").exists());
    }

    @Test
    void debugPrintsAndSolvesAsWithout() throws Exception {
        table2d("t.csp");
        String out = run(0, "-f", "t.csp", "-debug");
        assertTrue(out.contains("Primaries") && out.contains("Time before cleaning"), out);
        assertEquals(PATTERN_2D, pattern(file("outputs/t.sol")));
    }

    @Test
    void fourDimensionalTableWithUnequalSizes() throws Exception {
        // Two copies in one folder: the second table must get its own heuristic start too.
        file("in").mkdir();
        // Cells are numbered in the 3 by 4 by 5 by 3 extended grid. The copy u.csp is identical,
        // so both solutions must share the same weight for each method.
        File t = table("in/t.csp", new int[] {2, 3, 4, 2}, new int[] {1, 31, 8, 26, 10, 3, 9, 8, 35, 15, 9, 10, 3,
                4, 9, 15, 35, 29, 34, 27, 14, 38, 6, 8, 2, 26, 22, 13, 14, 22, 26, 24, 39, 16, 14, 14, 27, 38, 36, 4,
                4, 12, 23, 9, 14, 10, 25, 2}, new int[] {cell(new int[] {3, 4, 5, 3}, 1, 1, 3, 2),
                cell(new int[] {3, 4, 5, 3}, 2, 3, 4, 2)}, 0.3);
        Files.copy(t.toPath(), file("in/u.csp").toPath());
        for (String method : List.of("bc", "cb", "heur")) {
            run(0, "-i", "in", "-m", method, "-o", method);
            assertProtected(t, file(method + "/t.sol"));
            assertProtected(t, file(method + "/u.sol"));
            assertEquals(weight(file(method + "/t.sol")), weight(file(method + "/u.sol")), method);
        }
    }

    @Test
    void explicitEquations() throws Exception {
        // x3 = x1 + x2 and x4 = x1 + x2: x2 cannot fall by 5, so x1 hides behind both totals.
        Files.writeString(file("e.csp").toPath(), "0\n4\nx1 10 10 u 0 1000 3 5 0\nx2 4 4 s 0 1000 0 0 0\n"
                + "x3 14 20 s 0 1000 0 0 0\nx4 14 1 s 0 1000 0 0 0\n2\nr1: (x3 -1) (x1 1) (x2 1)\n"
                + "r2: (x4 -1) (x1 1) (x2 1)\n");
        run(0, "-f", "e.csp", "-ed");
        assertEquals(Set.of("x1", "x3", "x4"), pattern(file("outputs/e.sol")));
    }

    @Test
    void inputFolderSolvesEachTableOnly() throws Exception {
        file("in").mkdir();
        table2d("in/a.csp");
        table2d("in/b.ecu");
        Files.writeString(file("in/notes.txt").toPath(), "not a table");
        // A table with generated rows, listed before a 2D one (which has none), named until it is.
        String rows = "r0.csp";
        table3d("in/" + rows);
        // reduce keeps the last name that File.list returns, leaving out .txt files. While that
        // name is still the 3D table, the file is deleted and written again under the next name
        // r1, r2 and so on.
        for (int i = 1; Arrays.stream(file("in").list()).filter(n -> !n.endsWith(".txt")).reduce((a, b) -> b).get().equals(rows); i++) {
            Files.delete(file("in/" + rows).toPath());
            rows = "r" + i + ".csp";
            table3d("in/" + rows);
        }
        String out = run(0, "-i", "in");
        assertEquals(PATTERN_2D, pattern(file("outputs/a.sol")));
        assertEquals(PATTERN_2D, pattern(file("outputs/b.sol")));
        assertTrue(out.contains("Non processed file: notes.txt"));
        // Each log line shows its own file's cut counts, as with -f, not those of the file before.
        String log = Files.readString(file("outputs/secret.log").toPath());
        for (String name : List.of("a.csp", "b.ecu", rows)) {
            // The 3D table must log 6 followed by six zeros, and each 2D table seven zeros. (?s)
            // lets .* span lines, and \r?\n accepts either line ending.
            String counts = name.equals(rows) ? "\t6\t0\t0\t0\t0\t0\t0" : "\t0\t0\t0\t0\t0\t0\t0";
            assertTrue(log.matches("(?s).*in/" + name + "\t[^\n]*\tB&C" + counts + "\r?\n.*"), log);
        }
    }

    @Test
    void inputFolderSolvesEachTableAsAlone() throws Exception {
        file("in").mkdir();
        int[] ext = {5, 6};
        // ext {5, 6} is the extended grid of the 4 by 5 table, so the primaries are cells 11, 20
        // and 21.
        File t = table("in/t.csp", new int[] {4, 5}, new int[] {37, 3, 28, 31, 37, 1, 14, 30, 32, 18, 11, 3, 34, 32,
                21, 5, 16, 24, 3, 27}, new int[] {cell(ext, 1, 5), cell(ext, 3, 2), cell(ext, 3, 3)}, 0.15);
        Files.copy(t.toPath(), file("in/u.csp").toPath());
        run(0, "-i", "in");
        assertEquals(weight(file("outputs/t.sol")), weight(file("outputs/u.sol")));
    }

    @Test
    void solveErrorGoesToTheErrorsFolder() throws Exception {
        file("in").mkdir();
        Files.writeString(file("in/e1.csp").toPath(), ERROR_TABLE);
        // The error text goes to the folder given by -e, not to the working directory, while the
        // heuristic pattern and the log line are still written to the named output folder and log.
        run(0, "-ed", "-f", "in/e1.csp", "-e", "errs", "-o", "outs", "-l", "my.log");
        assertEquals("Solution not found  RES= 4", Files.readString(file("errs/e1.err").toPath()).trim());
        assertFalse(file("e1.err").exists());
        assertTrue(file("outs/e1.heur").isFile());
        // 5 and 2 match ERROR_TABLE's cell and equation counts, as 16 and 8 do for the 2D table.
        assertTrue(logLine(file("my.log")).startsWith("in/e1.csp\t5\t2\t"));
        Files.delete(file("errs/e1.err").toPath());
        // Running the same table from a folder must also write its .err into the -e folder.
        run(0, "-ed", "-i", "in", "-e", "errs");
        assertTrue(file("errs/e1.err").isFile());
    }

    @Test
    void cutAndBranchStopsAtASolveError() throws Exception {
        Files.writeString(file("e1.csp").toPath(), ERROR_TABLE);
        String out = run(0, "-ed", "-f", "e1.csp", "-m", "cb", "-t", "30");
        // Splitting gives two pieces only when "Solution not found" appears once and not at the
        // end, so C&B must not solve again after the error.
        assertEquals(2, out.split("Solution not found").length, out);
        assertFalse(out.contains("Timeout"));
        assertTrue(file("errors/e1.err").isFile());
        // exTime must exist and be empty; list() on a missing folder returns null and would fail
        // here.
        assertEquals(0, file("exTime").list().length);
    }

    @Test
    void timeLimitCopiesTheInputAndWritesTheHeuristic() throws Exception {
        table2d("t.csp");
        // -t 0 is passed explicitly, so run adds no default limit. The input is copied unchanged
        // into the -td folder, and the written solution is the heuristic pattern.
        run(0, "-f", "t.csp", "-t", "0", "-td", "late");
        assertEquals(Files.readString(file("t.csp").toPath()), Files.readString(file("late/t.csp").toPath()));
        assertEquals(pattern(file("outputs/t.heur")), pattern(file("outputs/t.sol")));
        // A limit that runs out inside C&B's solve ends the loop there: no second stop follows.
        String out = run(0, "-f", "t.csp", "-m", "cb", "-t", "0", "-td", "late");
        assertFalse(out.contains("TIME LIMIT EXCEEDED") && out.contains("Timeout"), out);
        assertTrue(file("late/t.csp").isFile());
        // A limit already passed at C&B's first check: no solve runs over the heuristic pattern.
        File big = bigTable();
        // A negative limit has already run out when C&B first checks it, so the log's sixth and
        // seventh fields must be equal.
        run(0, "-f", "big.csp", "-m", "cb", "-t", "-1", "-td", "late");
        assertTrue(file("late/big.csp").isFile());
        assertEquals(pattern(file("outputs/big.heur")), pattern(file("outputs/big.sol")));
        assertProtected(big, file("outputs/big.sol"));
        String[] log = logLine(file("outputs/secret.log")).split("\t");
        assertEquals(log[6], log[5]);
    }

    @Test
    void storedHeuristicIsReadWithAndWithoutEd() throws Exception {
        table2d("t.csp");
        run(0, "-f", "t.csp");
        file("h").mkdir();
        Files.copy(file("outputs/t.heur").toPath(), file("h/t.heur").toPath());
        for (String method : List.of("bc", "cb", "heur")) {
            // -dh points at a folder holding the stored .heur, which must be read for every
            // method, with or without -ed.
            String out = run(0, "-f", "t.csp", "-dh", "h", "-ed", "-m", method);
            assertTrue(out.contains("Reading LOP instance data from 't.heur'"), out);
            assertEquals(PATTERN_2D, pattern(file("outputs/t.sol")), method);
        }
        assertTrue(run(0, "-f", "t.csp", "-dh", "h").contains("'t.heur'"));
        assertEquals(PATTERN_2D, pattern(file("outputs/t.sol")));
    }

    @Test
    void usageExits() throws Exception {
        // -h, or -f and -i given together, prints the usage and exits with 255 without writing any
        // solution.
        assertTrue(run(255, "-h").startsWith("Usage: jcsp"));
        table2d("t.csp");
        assertTrue(run(255, "-f", "t.csp", "-i", ".").contains("Usage: jcsp"));
        assertFalse(file("outputs/t.sol").exists());
    }
}
