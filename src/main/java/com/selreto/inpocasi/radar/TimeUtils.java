/*
 * Converts epoch milliseconds to whole-minute counts and back, floors minute counts to 15-minute
 * or arbitrary boundaries, reads a minute count from a file name and formats times for display.
 */
package com.selreto.inpocasi.radar;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    private static Date d;
    private static SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public static long getTimeM(long timeMillis) {
        return timeMillis / 60000;
    }

    public static long getTime15M(long timeMillis) {
        long time15min = getTimeM(timeMillis);
        time15min = time15min - (time15min % 15);
        return time15min;
    }

    /**
     * Example: 1,234,567 minutes with base 10 floors to 1,234,560.
     */
    public static long getTimeBASEM(long timeMillis, int base) {
        long timeBASEmin = getTimeM(timeMillis);
        timeBASEmin = timeBASEmin - (timeBASEmin % base);
        return timeBASEmin;
    }

    public static long getTime(long timeM) {
        return timeM * 60000;
    }

    public static long getTime15(long timeMillis) {
        return getTime(getTime15M(timeMillis));
    }

    /**
     * Takes the text between the last slash and the last dot, so /x/1234.png gives 1234; a
     * non-numeric name yields 0.
     */
    public static long getTimeMfromFilePath(String fn) {
        String name = fn.substring(fn.lastIndexOf("/") + 1, fn.lastIndexOf("."));
        long l = 0;
        try {
            l = Long.parseLong(name);
        } catch (NumberFormatException e) {

        }
        return l;
    }

    public static String formatTime(long time) {
        if (d == null)
            d = new Date();
        d.setTime(time);
        return format.format(d);
    }
}
