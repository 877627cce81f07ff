/*
 * Keeps run statistics in a lazily created singleton: counters of generated constraints by kind, a
 * time value and a lower bound. The GLPK callback uses the lower bound, setting it to 0.0 on its
 * first call and replacing it with the first LP value that yields no capacity rows.
 */
package es.selbezo.eett.jcsp;

public class StatisticData {

    /**
     * The seven counters follow the order of the Regular, Capacity, Cover, Gomory, Mir, Clique and
     * Unknown columns in the log header Main writes.
     */
    private int numReg = 0;// Para contar el numero de restricciones generadas
    private int numCap = 0;
    private int numCover = 0;
    private int numGomory = 0;
    private int numMir = 0;
    private int numClq = 0;
    private int numUnk = 0;
    private long time;
    /**
     * 0 doubles as "not set" for the callback, which compares it against 1e-05.
     */
    private double lowerBound = 0;
    private static StatisticData instance;

    /**
     * Built once on the first call; later calls return the same object.
     */
    public static StatisticData getInstance() {

        if (instance == null) {
            instance = new StatisticData();
            instance.setDefault();
        }

        return instance;
    }

    /**
     * Zeroes only the seven counters; time and lowerBound keep their field values.
     */
    void setDefault() {

        this.numReg = 0;
        this.numCap = 0;
        this.numCover = 0;
        this.numGomory = 0;
        this.numMir = 0;
        this.numClq = 0;
        this.numUnk = 0;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(double lowerBound) {
        this.lowerBound = lowerBound;
    }

    public int getNumReg() {
        return numReg;
    }

    public void setNumReg(int numReg) {
        this.numReg = numReg;
    }

    public int getNumCap() {
        return numCap;
    }

    public void setNumCap(int numCap) {
        this.numCap = numCap;
    }

    public int getNumCover() {
        return numCover;
    }

    public void setNumCover(int numCover) {
        this.numCover = numCover;
    }

    public int getNumGomory() {
        return numGomory;
    }

    public void setNumGomory(int numGomory) {
        this.numGomory = numGomory;
    }

    public int getNumMir() {
        return numMir;
    }

    public void setNumMir(int numMir) {
        this.numMir = numMir;
    }

    public int getNumClq() {
        return numClq;
    }

    public void setNumClq(int numClq) {
        this.numClq = numClq;
    }

    public int getNumUnk() {
        return numUnk;
    }

    public void setNumUnk(int numUnk) {
        this.numUnk = numUnk;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

}
