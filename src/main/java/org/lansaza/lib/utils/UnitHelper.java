/*
 * Stateless static helpers for unit conversion, color parsing, formatting and hue conversion,
 * screen density scaling, size formatting and great-circle distance. Only a few methods work
 * together: parseColorOrDefault cleans its input before handing it to parseColor and logs through
 * KLog on failure, and rgbToHsv and hsvToRgb invert each other up to rounding.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.KLog;

public class UnitHelper {
    private static final String TAG = KLog.tagFor(UnitHelper.class);

    public enum SizeUnit {
        AUTO,
        BYTE,
        KILO,
        MEGA,
        GIGA;

        public static SizeUnit fromString(String unit) {
            // Only the first letter counts, ignoring case: "KB" and "kilo" give KILO, while null,
            // empty or an unknown letter gives AUTO.
            if (unit != null && unit.length() > 0) {
                if (unit.toLowerCase().charAt(0) == 'b') {
                    return BYTE;
                } else if (unit.toLowerCase().charAt(0) == 'k') {
                    return KILO;
                } else if (unit.toLowerCase().charAt(0) == 'm') {
                    return MEGA;
                } else if (unit.toLowerCase().charAt(0) == 'g') {
                    return GIGA;
                }
            }
            return AUTO;
        }
    }

    public static void rgbToHsv(int color, float[] hsv) {

        float sector = 0.0F;
        // Alpha bits are masked off, so only the low 24 bits matter.
        int red = (color & 0xff0000) >> 16, green = (color & 0x00ff00) >> 8, blue = (color & 0x0000ff);

        float r = red / 255f;
        float g = green / 255f;
        float b = blue / 255f;
        float max = Math.max(Math.max(r, g), b);
        float min = Math.min(Math.min(r, g), b);

        // The third value is lightness, the midpoint of max and min, and the saturation below uses
        // the matching lightness-based formula, so hsv[2] does not hold max.
        float lightness = (max + min) * .5f;

        float c = max - min;
        if (c != 0) {
            // Hue sector from 0 to 6 by the largest channel; a negative red sector wraps, e.g. r
            // 1, g 0, b 0.5 gives -0.5 + 6 = 5.5, a hue of 330.
            if (max == r) {
                sector = (g - b) / c;
                if (sector < 0) {
                    sector += 6;
                }
            } else if (max == g) {
                sector = (b - r) / c + 2;
            } else if (max == b) {
                sector = (r - g) / c + 4;
            }
        }
        float hue = sector * 60f;
        // Pure red 0xFF0000 traces to hue 0, saturation 1 and lightness 0.5; grays have c 0, so
        // hue and saturation are 0.
        float saturation = c != 0 ? c / (1f - Math.abs((2 * lightness) - 1)) : 0f;

        hsv[0] = hue;
        hsv[1] = saturation;
        hsv[2] = lightness;
    }

    public static int hsvToRgb(int a, float[] hsv) {
        float r = 0f, g = 0f, b = 0f;

        float h = hsv[0]; //0-360
        float s = hsv[1]; //0.0-1.0
        float v = hsv[2]; //0.0-1.0

        // Reads hsv as rgbToHsv writes it: c is chroma from saturation and lightness, and m shifts
        // the channels so their midpoint equals the lightness.
        float c = (1f - Math.abs((2 * v) - 1f)) * s;

        float sector = h / 60f;
        float x = sector;
        // Reduces the sector modulo 2 for sectors below 6, so x follows a triangle wave between 0
        // and c.
        if (x >= 4f) {
            x -= 4f;
        } else if (x >= 2f) {
            x -= 2f;
        }
        x = (1f - Math.abs(x - 1f)) * c;

        float m = v - (0.5f * c);

        if (sector < 1f) {
            r = c;
            g = x;
            b = 0f;
        } else if (sector < 2f) {
            r = x;
            g = c;
            b = 0f;
        } else if (sector < 3f) {
            r = 0f;
            g = c;
            b = x;
        } else if (sector < 4f) {
            r = 0f;
            g = x;
            b = c;
        } else if (sector < 5f) {
            r = x;
            g = 0f;
            b = c;
        } else {
            r = c;
            g = 0f;
            b = x;
        }

        // Adding 0.5 before the int cast rounds each channel; a must be 0-255 since it goes into
        // the top byte, e.g. hue 0, saturation 1, lightness 0.5 with a 255 gives 0xFFFF0000.
        int rx = (int) ((r + m) * 255f + 0.5f) << 16;
        int gx = (int) ((g + m) * 255f + 0.5f) << 8;
        int bx = (int) ((b + m) * 255f + 0.5f);
        return a << 24 | rx | gx | bx;
    }

    /**
     * This function converts Fahrenheit to celsius
     *
     * @param fahrenheit Fahrenheit
     * @return Celsius
     */
    public static double fahrenheitToCelsius(double fahrenheit) {
        return ((fahrenheit - 32) * (5.0 / 9.0));
    }

    /**
     * This function converts Celsius to fahrenheit
     *
     * @param celsius Celsius
     * @return Fahrenheit
     */
    public static double celsiusToFahrenheit(double celsius) {
        return (celsius * (9.0 / 5.0)) + 32;
    }

    public static double msToKmh(double ms) {
        return ms * 3.6f;
    }

    public static float kmhToMs(float kmh) {
        return kmh / 3.6f;
    }

    public static double msToMph(double ms) {
        return ms * 2.23693629f;
    }

    public static double metersToFeet(double meter) {
        return meter * 3.2808399f;
    }

    public static double hpaToInHg(double hpa) {
        // 1013.25 hPa gives about 29.92 inHg.
        return hpa * 0.0295299830714;
    }

    public static double kmToMiles(double km) {
        return km * 0.62137;
    }

    /**
     * Get color object from a string
     *
     * @param input the color string
     * @return the int as color object
     * @throws IllegalArgumentException thrown if the input string is not valid
     *                                  color format.
     */
    public static int parseColor(String input) throws IllegalArgumentException {
        // Adds the # that Color.parseColor requires, so "ff0000" and " #ff0000 " both parse;
        // formats it rejects throw IllegalArgumentException.
        input = input.trim();
        if (!input.startsWith("#")) {
            input = "#" + input;
        }
        return Color.parseColor(input);
    }

    public static int randomColor() {
        Random rnd = new Random();
        // Alpha is fixed at 255, so every random color is opaque.
        return Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    public static int parseColorOrDefault(String input, int defaultColor) {
        if (StringUtils.isEmpty(input)) {
            return defaultColor;
        }
        StringBuilder cleaned = new StringBuilder();
        // Keeps only letters and digits, so " #FF-00-00 " becomes FF0000 before parsing.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (Character.isLetter(c) || Character.isDigit(c)) {
                cleaned.append(c);
            }
        }
        // Input made only of symbols, such as "#", cleans to empty and gets the default.
        if (StringUtils.isEmpty(cleaned)) {
            return defaultColor;
        }
        try {
            return parseColor(cleaned.toString());
        } catch (IllegalArgumentException e) {
            KLog.warning(TAG, "Invalid color: " + input);
            return defaultColor;
        }
    }

    public static int pxToDp(float px, Context context) {
        // densityDpi / 160 is the dp scale and the cast truncates: at 480 dpi, 300 px and 301 px
        // both give 100.
        return (int) (px / (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static int dpToPx(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Rounds to the nearest pixel, unlike pxToDp: 10 dp at a scale of 2.625 is 26.25 and
        // becomes 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static String colorToArgbHex(int color) {
        // Each channel is zero-padded to two hex digits, so 0x0A0B0C0D formats as #0A0B0C0D.
        String a = Integer.toHexString(Color.alpha(color));
        if (a.length() == 1) a = "0" + a;
        String r = Integer.toHexString(Color.red(color));
        if (r.length() == 1) r = "0" + r;
        String g = Integer.toHexString(Color.green(color));
        if (g.length() == 1) g = "0" + g;
        String b = Integer.toHexString(Color.blue(color));
        if (b.length() == 1) b = "0" + b;
        return "#" + (a + r + g + b).toUpperCase();
    }

    public static String colorToRgbHex(int color) {
        String r = Integer.toHexString(Color.red(color));
        if (r.length() == 1) r = "0" + r;
        String g = Integer.toHexString(Color.green(color));
        if (g.length() == 1) g = "0" + g;
        String b = Integer.toHexString(Color.blue(color));
        if (b.length() == 1) b = "0" + b;
        return "#" + (r + g + b).toUpperCase();
    }

    public static String formatDecimal(double value) {
        DecimalFormatSymbols custom = new DecimalFormatSymbols();
        // Forces a . separator in any locale; the pattern allows up to six fraction digits, drops
        // trailing zeros and has no grouping.
        custom.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.######", custom);
        // FLOOR rounds toward negative infinity: 1.23456789 gives 1.234567 and -1.0000001 gives
        // -1.000001.
        df.setRoundingMode(RoundingMode.FLOOR);
        return df.format(value);

    }

    /**
     * The return type varies: a Long for BYTE, a Double for KILO, MEGA and GIGA, and a String for
     * AUTO or a null target, so callers must check what they get.
     */
    public static Object formatSize(long size, SizeUnit target) {
        if (target == SizeUnit.BYTE) {
            return size;
        } else if (target == SizeUnit.KILO) {
            return size / Math.pow(1024, 1);
        } else if (target == SizeUnit.MEGA) {
            return size / Math.pow(1024, 2);
        } else if (target == SizeUnit.GIGA) {
            return size / Math.pow(1024, 3);
        } else {
            // AUTO picks the largest fitting unit with two decimals in the default locale: 500
            // gives 500b and 1536 gives 1.50kb.
            if (size < 1024) {
                return size + "b";
            } else if (size < Math.pow(1024, 2)) {
                return String.format(Locale.getDefault(), "%.2fkb", size / Math.pow(1024, 1));
            } else if (size < Math.pow(1024, 3)) {
                return String.format(Locale.getDefault(), "%.2fmb", size / Math.pow(1024, 2));
            } else {
                return String.format(Locale.getDefault(), "%.2fgb", size / Math.pow(1024, 3));
            }
        }
    }

    /**
     * Both latitudes come first, then both longitudes, all in degrees.
     */
    public static double haversineDistance(double lat1, double lat2, double lon1, double lon2) {
        // Mean Earth radius in km, so the result is in km: one degree of longitude along the
        // equator comes out near 111.19.
        final double R = 6371d;
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return R * c; // convert to km
    }
}
