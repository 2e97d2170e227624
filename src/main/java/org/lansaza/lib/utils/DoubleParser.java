/*
 * Fills two static 256-entry tables at class load, with 10^0 through 10^255 and 10^0 through
 * 10^-255.
 */
package org.lansaza.lib.utils;

public class DoubleParser {
    private static final double[] positivePowers;
    private static final double[] negativePowers;

    static {
        positivePowers = new double[256];
        negativePowers = new double[256];
        for (int i = 0; i < 256; i++) {
            positivePowers[i] = Math.pow(10.0D, i);
            negativePowers[i] = Math.pow(10.0D, -i);
        }
    }
}
