/*
 * Parses the command line with jopt-simple, stores the choices in the shared Setting singleton and
 * a few static fields, and then runs JCsp.solve on one file or on each .ecu and .csp file of an
 * input directory. The output, error and exceeded-time folders are created if absent and emptied
 * before any solving, and the log file is recreated with only a header row. No arguments, -h, -?
 * or -f together with -i print usage and exit with status -1. A GlpkException raised while
 * configuring or solving ends the run with a short message.
 */
package es.selbezo.eett.jcsp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.gnu.glpk.GlpkException;

/**
 *
 * MAIN CLASS
 *
 */
public class Main {

    /**
     * Setting is a singleton, so this is the one shared instance.
     */
    private static Setting setting = Setting.getInstance();

    public static void main(String[] args) throws IOException {
        new Main().initialize(args);
    }

    public void initialize(String[] args) throws IOException {

        OptionParser parser = new OptionParser();

        parser.accepts("h");
        parser.accepts("?");
        // Options with an argument are read later only after both has and hasArgument are checked;
        // -h, -?, -ed and -debug are plain flags.
        parser.accepts("i").withRequiredArg().ofType(File.class);
        parser.accepts("o").withRequiredArg().ofType(String.class);
        parser.accepts("e").withRequiredArg().ofType(String.class);
        parser.accepts("f").withRequiredArg().ofType(File.class);
        parser.accepts("m").withRequiredArg().ofType(String.class);
        parser.accepts("t").withRequiredArg().ofType(Integer.class);
        parser.accepts("td").withRequiredArg().ofType(String.class);
        parser.accepts("l").withRequiredArg().ofType(String.class);
        parser.accepts("ed");
        parser.accepts("dh").withRequiredArg().ofType(String.class);
        parser.accepts("debug");

        // Parsing happens before the try block, so a parse error from jopt-simple is not caught by
        // the GlpkException handler below.
        OptionSet options = parser.parse(args);

        // One JCsp object is reused for every file in the directory loop.
        JCsp jcsp = new JCsp();

        try {
            if (args == null || args.length == 0) {
                Main.usage();
                System.exit(-1);
            } else {

                if (options.has("h") || options.has("?")) {
                    Main.usage();
                    System.exit(-1);
                }

                if (options.has("ed")) {
                    setting.setEd(true);
                }

                // Without -i the default input directory "inputs" from Setting stays in force.
                if (options.has("i") && options.hasArgument("i")) {
                    setting.setInputDirectory((File) options.valueOf("i"));
                }

                if (options.has("o") && options.hasArgument("o")) {
                    setting.setOutputDirectory(new File((String) options.valueOf("o")));
                }

                if (options.has("e") && options.hasArgument("e")) {
                    setting.setErrorsDirectory(new File((String) options.valueOf("e")));
                }

                if (options.has("td") && options.hasArgument("td")) {
                    setting.setExcededTimeDirectory(new File((String) options.valueOf("td")));
                }

                // Runs after -o, -e and -td are applied, so the chosen folders, not the defaults,
                // are created and emptied; a null folder is skipped.
                Main.cleanFolder(setting.getOutputDirectory());
                Main.cleanFolder(setting.getErrorsDirectory());
                Main.cleanFolder(setting.getExcededTimeDirectory());

                if (options.has("t") && options.hasArgument("t")) {
                    // Seconds times 1000; e.g. -t 60 stores 60000 in the static CspData.T_LIMIT.
                    CspData.T_LIMIT = (int) options.valueOf("t") * 1000;
                }

                if (options.has("l") && options.hasArgument("l")) {
                    setting.setLogFile(new File((String) options.valueOf("l")));
                } else {
                    // Without -l the log goes to Setting.FileLog inside the output folder, which
                    // was just emptied.
                    setting.setLogFile(new File(setting.getOutputDirectory(), Setting.FileLog));
                }

                if (options.has("f") && options.hasArgument("f")) {
                    jcsp.inputFile = (File) options.valueOf("f");
                    // Clearing the input directory routes the run to the single-file branch below,
                    // since the directory branch is taken whenever it is non-null.
                    setting.setInputDirectory(null);
                }

                // Giving both -f and -i prints usage and exits, even though -f was already read.
                if (options.has("f") && options.has("i")) {
                    Main.usage();
                    System.exit(-1);
                }

                try {
                    // FileWriter replaces any existing log content; the header row is written and
                    // the file closed at once, and a failure here is only reported.
                    CspPrinter.fWrLog = new FileWriter(setting.getLogFile());

                    // Para informar sobre los datos actuales
                    CspPrinter.fWrLog.write("File\tCells\tEquations\tPrimaries\tSecoundaries\tzOptimal\tzHeuristic\tLower Bound\tTime\tMethod\tRegular\tCapacity\tCover\tGomory\tMir\tClique\tUnknown\r\n");
                    CspPrinter.fWrLog.close();
                } catch (IOException ex) {
                    System.out.println("Error al escribir fichero de log in file: " + setting.getLogFile().getName() + " Excepcion: " + ex.getMessage() + " \n");
                }

                if (options.has("dh") && options.hasArgument("dh")) {
                    setting.setHeuristicDirectory(new File((String) options.valueOf("dh")));
                    setting.setHeuristicFile(true);
                }

                // Default is bc; bc maps to 1, heur to 2, cb to 0, and any other name leaves the
                // current resolution type, which starts at 0.
                String method = "bc";
                if (options.has("m") && options.hasArgument("m")) {
                    method = (String) options.valueOf("m");
                }
                if (method.equals("bc")) {
                    setting.setResolutionType(CspData.TYPE_BC);
                } else if (method.equals("heur")) {
                    setting.setResolutionType(CspData.TYPE_HEUR);
                } else if (method.equals("cb")) {
                    setting.setResolutionType(CspData.TYPE_CB);
                }

                if (options.has("debug")) {
                    // Writes the public field directly; isDebug reads the same field.
                    setting.DEBUG = true;
                }
            }

            if (setting.getInputDirectory() != null) {

                // A missing or non-folder input path is only reported; the loop below then finds
                // no files.
                if (!setting.getInputDirectory().exists()) {
                    System.out.println(setting.getInputDirectory().getAbsolutePath() + " not found.");
                }

                if (!setting.getInputDirectory().isDirectory()) {
                    System.out.println(setting.getInputDirectory().getAbsolutePath() + " is not a folder.");
                }

                File[] files = setting.getInputDirectory().listFiles();
                // listFiles() is null when the input directory is missing or not a folder
                for (int i = 0; files != null && i < files.length; i++) {
                    File file = files[i];
                    // Only regular files ending in .ecu or .csp are solved, in the order listFiles
                    // returns them; subfolders are skipped silently and not searched.
                    if (file.isFile() && (file.getAbsolutePath().endsWith(".ecu") || (file.getAbsolutePath().endsWith(".csp")))) {
                        jcsp.inputFile = file;
                        // An exception other than GlpkException from solve is not caught here and
                        // ends the whole loop.
                        jcsp.solve(file);
                    } else {
                        if (!file.isDirectory()) {
                            System.out.println(" Non processed file: " + file.getName());
                        }
                    }
                }
            } else {
                if (jcsp.inputFile != null) {
                    try {
                        // In single-file mode any exception from solve is caught and its stack
                        // trace printed.
                        jcsp.solve(jcsp.inputFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no input directory and no -f file only usage is printed, and the method
                    // returns without exiting.
                    Main.usage();
                }
            }
        } catch (GlpkException exc) {
            System.out.println("Program terminated due to an error");
        }
    }

    /**
     * Prints the help text only; callers decide whether to exit.
     */
    private static void usage() {
        System.out.println("Usage: jcsp [-options]");
        System.out.println("\twhere options include:");
        System.out.println("\t\t-h,-?\t\t\tshow help");
        System.out.println("\t\t-f <name>\t\tto select an unique input file (*.ecu, *.csp)");
        System.out.println("\t\t-i <name>\t\tto select the input directory (*.ecu, *.csp)");
        System.out.println("\t\t\t\tIf an input directory and an input file are selected, the file is ignored");
        System.out.println("\t\t-t <count>\t\tto select the time limit in seconds");
        System.out.println("\t\t-o <name>\t\tto select the output directory");
        System.out.println("\t\t-e <name>\t\tto select the error directory");
        System.out.println("\t\t-td <name>\t\tto select the directory for input files that exceed time limit");
        System.out.println("\t\t-ed <name>\t\tto select not eliminate duplicate cells");
        System.out.println("\t\t-fh <name>\t\tto select heuristic file");
        System.out.println("\t\t-dh <name>\t\tto select heuristic directory");
        System.out.println("\t\t-debug\t\tshow debug info");
        System.out.println("\t\t-m <bc|cb|heur>\t\tto select the resolution method ");
        System.out.println("\t\t\t\t\t\tbc: Branch & Cut");
        System.out.println("\t\t\t\t\t\tcb: Cut & Branch");
        System.out.println("\t\t\t\t\t\theur: Heuristic used");
        System.out.println("\t\t-l <name>\t\tto select the log file");

    }

    /**
     * Parses the fixed arguments -count 3 and -f data/fich and prints has, hasArgument and valueOf
     * for both options.
     */
    public void shouldConvertArgumentsToJavaValueTypes() {
        OptionParser parser = new OptionParser();
        parser.accepts("f").withOptionalArg().ofType(String.class);
        parser.accepts("count").withRequiredArg().ofType(Integer.class);
        OptionSet options = parser.parse("-count", "3", "-f", "data/fich");
        System.out.println(options.has("count"));
        System.out.println(options.hasArgument("count"));
        System.out.println(options.valueOf("count"));
        System.out.println(options.has("f"));
        System.out.println(options.hasArgument("f"));
        System.out.println(options.valueOf("f"));
    }

    /**
     * Creates the folder if absent with mkdir, which makes only the last path level, then deletes
     * each entry; File.delete fails on a subfolder that is not empty, so such a subfolder stays.
     */
    private static void cleanFolder(File folder) {

        if (folder == null) {
            return;
        }

        if (!folder.exists()) {
            folder.mkdir();
        }

        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }
}
