/*
 * Gives the current local time moved forward by a number of hours, as a text timestamp.
 */
package com.welmetix.welmetix.utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateUtils {

    /**
     * Now plus the given hours (null or unparsable adds none), as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getDateWithAdditionalHrs(String hours) {
        Calendar calendar = Calendar.getInstance();
        if (hours != null) {
            try {
                // Crossing midnight rolls the date, so adding "30" at 20:00 gives 02:00 two days
                // on; negative hours move the time back.
                calendar.add(Calendar.HOUR_OF_DAY, Integer.parseInt(hours.trim()));
            } catch (NumberFormatException ignored) {
                // No hours are added.
            }
        }
        // Locale.US keeps the digits ASCII on every device.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime());
    }
}
