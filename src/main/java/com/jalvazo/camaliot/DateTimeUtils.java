/*
 * Converts GPS-time nanosecond counts to Java dates and log file names, and maps a nanosecond
 * count to a leap-second total by comparing its whole-day number with a table of day thresholds.
 * getLogFileFilenameFromGpsNanos first calls getDateOfGpsNanos, which adds the fixed GPS-epoch
 * offset in milliseconds. It then passes the resulting Date to getLogFileFilename, which formats
 * it in UTC. The unit constants (days, seconds, milliseconds and nanoseconds) are shared by every
 * method here and are public for other callers.
 */
package com.jalvazo.camaliot;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtils {

    // Leap second dates, as days since the Java epoch
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1981 = 4199;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1982 = 4564;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1983 = 4929;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1985 = 5660;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1988 = 6574;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1990 = 7305;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1991 = 7670;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1992 = 8217;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1993 = 8582;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1994 = 8947;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1996 = 9496;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1997 = 10043;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1999 = 10592;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2006 = 13149;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2009 = 14245;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2012 = 15522;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2015 = 16617;
    public static final int DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2017 = 17167;
    /**
     * Count returned once the day number reaches the last threshold in the table; any later
     * threshold needs its own branch in getNumLeapSecondsOfGpsNanos.
     */
    public static final int CURRENT_GPS_LEAP_SECOND = 18;
    // Days from 1970-01-01 to the GPS epoch 1980-01-06
    public static final int GPS_DAYS_SINCE_JAVA_EPOCH  = 3657;
    /**
     * 86,400 seconds in one day.
     */
    public static final int  DAYSEC = 24 * 60 * 60;
    // 3657 days = 315,964,800,000 ms from the Java epoch to the GPS epoch
    public static final long GPS_MILLIS_SINCE_JAVA_EPOCH = (long)GPS_DAYS_SINCE_JAVA_EPOCH * DAYSEC * 1000;
    /**
     * 3657 × 86,400 = 315,964,800 seconds, which still fits in an int (limit 2,147,483,647).
     */
    public static final int  GPS_SECONDS_SINCE_JAVA_EPOCH = GPS_DAYS_SINCE_JAVA_EPOCH * DAYSEC;
    public static final long NUM_NANOS_IN_MILLI = 1000000L;
    public static final long NUM_NANOS_IN_SECOND = 1000000000L;
    public static final long NUM_NANOS_IN_MINUTE = 60 * NUM_NANOS_IN_SECOND;
    public static final long NUM_NANOS_IN_HOUR = 60 * NUM_NANOS_IN_MINUTE;
    /**
     * 86,400,000,000,000 ns per day; it must be a long because it is far beyond the int range.
     */
    public static final long NUM_NANOS_IN_DAY = 24 * NUM_NANOS_IN_HOUR;
    /**
     * Leading part shared by every generated log file name.
     */
    private static final String FILE_PREFIX = "camaliot_app_log";

    /**
     * All members are static, so instances carry no state.
     */
    public DateTimeUtils() {
    }

    /**
     * Truncates the input to whole days, then walks the thresholds in ascending order and returns
     * the count for the first one the day lies before; each threshold passed adds one. Example:
     * 15,600 days is not below 15,522 (2012) but is below 16,617 (2015), so 16 is returned.
     * Negative input gives a day number of zero or less and returns 0.
     */
    public static int getNumLeapSecondsOfGpsNanos(long totalNanos) {
        // The cast is safe: even Long.MAX_VALUE nanoseconds is only about 106,751 days.
        int numDays = (int) ((totalNanos) / NUM_NANOS_IN_DAY);
        if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1981) {
            return 0;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1982) {
            return 1;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1983) {
            return 2;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1985) {
            return 3;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1988) {
            return 4;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1990) {
            return 5;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1991) {
            return 6;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1992) {
            return 7;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1993) {
            return 8;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1994) {
            return 9;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1996) {
            return 10;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1997) {
            return 11;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_1999) {
            return 12;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2006) {
            return 13;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2009) {
            return 14;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2012) {
            return 15;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2015) {
            return 16;
        } else if (numDays < DAYS_SINCE_JAVA_EPOCH_UNTIL_LEAP_SECOND_DATE_2017) {
            return 17;
        } else {
            return CURRENT_GPS_LEAP_SECOND;
        }
    }

    public static Date getDateOfGpsNanos(long gpsNanos) {
        return new Date(GpsNanosToUnixMillis(gpsNanos));
    }

    public static long GpsNanosToUnixMillis(long gpsNanos)
    {
        // Integer division drops the sub-millisecond part before the epoch offset is added.
        // Example: 1,500,000 ns becomes 1 ms, giving 315,964,800,001.
        return GPS_MILLIS_SINCE_JAVA_EPOCH + gpsNanos / NUM_NANOS_IN_MILLI;
    }

    public static long GpsNanosToUtcMillis(long gpsNanos)
    {
        // Same arithmetic as GpsNanosToUnixMillis.
        return GPS_MILLIS_SINCE_JAVA_EPOCH + gpsNanos / NUM_NANOS_IN_MILLI;
    }

    public static String getLogFileFilename(Date date) {
        // A fresh formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between callers.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyy_MM_dd_HH_mm_ss");
        // UTC keeps the name independent of the device's time zone.
        dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Result is FILE_PREFIX, an underscore, the formatted time, then .txt.
        return String.format("%s_%s.txt", FILE_PREFIX, dateFormatter.format(date));
    }

    public static String getLogFileFilenameFromGpsNanos(long gpsNanos) {
        return getLogFileFilename(getDateOfGpsNanos(gpsNanos));
    }
}
