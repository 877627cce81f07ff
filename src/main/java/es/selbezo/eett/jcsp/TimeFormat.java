/*
 * Formats elapsed times for the log.
 */
package es.selbezo.eett.jcsp;

public class TimeFormat {

    /**
     * Turns milliseconds into seconds: 1234 gives "1.234", or "1.234 s" when withUnit is set.
     */
    public static String millisToSeconds(long millis, boolean withUnit) {
        String seconds = String.format(java.util.Locale.ROOT, "%.3f", millis / 1000.0);
        return withUnit ? seconds + " s" : seconds;
    }
}
