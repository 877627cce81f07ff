/*
 * Holds the run configuration as a lazily created singleton: getInstance builds it once and fills
 * in default relative folders, and callers then overwrite fields through the setters. Main writes
 * most of these values from the command line, and they are read back through the getters.
 */
package es.selbezo.eett.jcsp;

import java.io.File;

public class Setting {

    public static final String OUTPUTS = "outputs";
    public static final String ERRORS = "errors";
    public static final String INPUTS = "inputs";
    public static final String XTIME = "exTime";
    /**
     * Log file name Main places inside the output folder when no -l option is given.
     */
    public static final String FileLog = "secret.log";

    /**
     * Both limits are Integer.MAX_VALUE.
     */
    public static final int N_MAX = Integer.MAX_VALUE;
    public static final int N_MAX_EQS = Integer.MAX_VALUE;
    /**
     * Public and set directly by Main for -debug; isDebug returns it.
     */
    public boolean DEBUG = false;
    private static Setting instance;
    private boolean ed = false;
    private File inputDirectory;
    private File outputDirectory;
    private File errorsDirectory;
    private File heuristicDirectory;
    private File excededTimeDirectory;
    private boolean heuristicFile = false;
    private File logFile;
    /**
     * Main sets 0 for cb, 1 for bc and 2 for heur; 0 also stands when no setter is called.
     */
    private int resolutionType = 0;

    private Setting() {

    }

    /**
     * The first call creates the instance and applies setDefault; each later call returns that
     * same object with whatever changes were made to it.
     */
    public static Setting getInstance() {

        if (instance == null) {
            instance = new Setting();
            instance.setDefault();
        }

        return instance;
    }

    /**
     * Relative paths, resolved against the working directory; the heuristic directory and log file
     * stay null until set.
     */
    private void setDefault() {
        this.outputDirectory = new File(OUTPUTS);
        this.errorsDirectory = new File(ERRORS);
        this.inputDirectory = new File(INPUTS);
        this.excededTimeDirectory = new File(XTIME);
    }

    public boolean isEd() {
        return ed;
    }

    public void setEd(boolean ed) {
        this.ed = ed;
    }

    public File getInputDirectory() {
        return inputDirectory;
    }

    public void setInputDirectory(File inputDirectory) {
        this.inputDirectory = inputDirectory;
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    public void setOutputDirectory(File outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public File getErrorsDirectory() {
        return errorsDirectory;
    }

    public void setErrorsDirectory(File errorsDirectory) {
        this.errorsDirectory = errorsDirectory;
    }

    public File getHeuristicDirectory() {
        return heuristicDirectory;
    }

    public void setHeuristicDirectory(File heuristicDirectory) {
        this.heuristicDirectory = heuristicDirectory;
    }

    public File getExcededTimeDirectory() {
        return excededTimeDirectory;
    }

    public void setExcededTimeDirectory(File excededTimeDirectory) {
        this.excededTimeDirectory = excededTimeDirectory;
    }

    public boolean isHeuristicFile() {
        return heuristicFile;
    }

    public void setHeuristicFile(boolean heuristicFile) {
        this.heuristicFile = heuristicFile;
    }

    public File getLogFile() {
        return logFile;
    }

    public void setLogFile(File logFile) {
        this.logFile = logFile;
    }

    public int getResolutionType() {
        return resolutionType;
    }

    public void setResolutionType(int resolutionType) {
        this.resolutionType = resolutionType;
    }

    public boolean isDebug() {
        return DEBUG;
    }

}
