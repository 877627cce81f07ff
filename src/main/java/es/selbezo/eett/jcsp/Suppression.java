/*
 * Fills and weighs suppression vectors over cells 1..ncell, reading cell status and weights from
 * the CspData singleton, through a single lazily created instance.
 */
package es.selbezo.eett.jcsp;

public class Suppression {

    /**
     * Looked up once, when the instance is built.
     */
    private CspData cspData = CspData.getInstance();
    private static Suppression instance;

    public static Suppression getInstance() {

        if (instance == null) {
            instance = new Suppression();
        }

        return instance;
    }

    private Suppression() {

    }

    public void populatePrimarySup(Double[] supression) {

        for (int i = 1; i <= cspData.ncell; i++) {
            // Status 'u' gives 1.0 and any other status 0.0; slot 0 is not touched, so the array
            // needs ncell+1 entries.
            if (cspData.status[i] == 'u') {
                supression[i] = 1.0;
            } else {
                supression[i] = 0.0;
            }
        }
    }

    public double getSuppressionTotal(Double[] supression) {
        double result = 0;

        for (int i = 1; i <= cspData.ncell; i++) {
            // Entries at or below 1e-05 are skipped; e.g. weights 3 and 5 with values 1.0 and 0.5
            // give 3 + 2.5 = 5.5. Each entry 1..ncell must be non-null, since the comparison
            // unboxes it.
            if (supression[i] > CspData.ZERO) {
                result = result + cspData.w[i] * supression[i];
            }
        }

        return result;
    }

}
