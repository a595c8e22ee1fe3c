/*
 * Static helpers that convert media times in milliseconds to a whole percentage, to an "h:m:ss"
 * label, and back from a percentage, truncating each to whole seconds.
 */
package com.wr.compassvault;

public class TimeFormat {

    /**
     * Both times are truncated to seconds first, e.g. 90500 of 181000 ms gives 90/181 × 100 =
     * 49.7, returned as 49.
     */
    public static int percentage(long ms1, long ms2) {
        //Received time in milliseconds
        long seconds1 = (int) (ms1 / 1000);
        long seconds2 = (int) (ms2 / 1000);

        //Getting percentage
        return Double.valueOf(
                ((double) (seconds1)
                        / (double) (seconds2))
                        * 100
        ).intValue();
    }

    /**
     * For example, 3725000 ms gives 1 hour, then a remainder of 125000 ms gives 2 minutes and 5
     * seconds, so "1:2:05". Minutes are not padded, and the hour part is left out below one hour,
     * as in "2:05".
     */
    public static String formatDuration(long duration) {
        long minutes, hours, seconds;
        hours = duration / 3600000;
        long minSeconds = duration % 3600000;
        minutes = minSeconds / 60000;
        long sec = minSeconds % 60000;
        seconds = sec / 1000;

        String string = "";

        if (hours > 0) {
            string += hours + ":";
        }

        return string +=
                minutes + ":"
                        + (seconds < 10 ? "0" + seconds : "" + seconds);
    }

    /**
     * For example, 50% of 181500 ms uses 181 whole seconds: 90.5 is truncated to 90, giving 90000
     * ms.
     */
    public static int percentToMillis(int percent, int duration) {
        //Received time in milliseconds
        int seconds = duration / 1000;

        //Converting percentage to whole seconds, then to milliseconds
        Double dm = Double.valueOf(
                ((double) (percent)
                        / (double) (100))
                        * seconds
        );

        return dm.intValue() * 1000;
    }


}
