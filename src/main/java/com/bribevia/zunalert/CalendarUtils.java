/*
 * Converts between Date objects, a compact fourteen-digit UTC text form (year, month, day, hour,
 * minute, second), and readable GMT, device-local or longitude-based vessel time. On API 24 or
 * later each call builds a fresh ICU formatter pinned to UTC. Below that level it falls back to
 * Date.toString, null, or a regex that only re-punctuates the digits. The vessel conversion works
 * on the digits directly and carries any day overflow through the month-table helpers.
 */
package com.bribevia.zunalert;

import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public class CalendarUtils {

    private static final String DISPLAY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";
    private static final String DB_DATE_FORMAT =  "yyyyMMddHHmmss";
    /**
     * Captures the first fourteen digits as six groups and accepts further trailing digits, which
     * the substitutions drop; input that does not match passes through replaceAll unchanged. E.g.
     * 20240301123045 becomes 2024-03-01 12:30:45 GMT.
     */
    private static final String DEFAULT_REGEX_PATTERN = "^([0-9]{4})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})([0-9]{2})[0-9]*$";
    private static final String DEFAULT_REGEX_SUBST_LOCAL = "$1-$2-$3 $4:$5:$6 Local";
    private static final String DEFAULT_REGEX_SUBST_GMT = "$1-$2-$3 $4:$5:$6 GMT";

    public static String currentDateToString() {
        String out;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat df = new SimpleDateFormat(DB_DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            out = df.format(new Date());
        } else {
            // Below API 24 this is Date.toString text, not the fourteen-digit form that
            // StringToDate and the converters parse.
            out = (new Date()).toString();
        }
        return out;
    }

    public static String DateToString(Date date) {
        String out;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat df = new SimpleDateFormat(DB_DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            out = df.format(date);
        } else {
            out = date.toString();
        }
        return out;
    }

    public static Date StringToDate(String date) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat df = new SimpleDateFormat(DB_DATE_FORMAT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return df.parse(date);
            } catch (ParseException e) {
                System.out.println(e);
            }
        }
        // Reached on a parse failure or below API 24, so callers must handle a null result.
        return  null;
    }

    public static String convertDbDateTimeToGMTString(String date) {
        String out;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                SimpleDateFormat df = new SimpleDateFormat(DB_DATE_FORMAT);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsedDate = df.parse(date);

                TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
                SimpleDateFormat gmtDf = new SimpleDateFormat(DISPLAY_DATE_FORMAT);
                gmtDf.setTimeZone(gmtTimeZone);
                // Parsing with the UTC formatter and printing in GMT keeps the clock time
                // unchanged; only the zone label is normalised to GMT.
                out = gmtDf.format(parsedDate).replaceAll("UTC", "GMT");
            } catch(ParseException pe) {
                out = date.replaceAll(DEFAULT_REGEX_PATTERN, DEFAULT_REGEX_SUBST_GMT);
            }
        } else {
            out = date.replaceAll(DEFAULT_REGEX_PATTERN, DEFAULT_REGEX_SUBST_GMT);
        }
        return out;
    }

    public static String convertDbDateTimeToLocalString(String date) {
        String out;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                SimpleDateFormat utcDf = new SimpleDateFormat(DB_DATE_FORMAT);
                utcDf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsedDate = utcDf.parse(date);

                TimeZone localTimeZone = TimeZone.getDefault();
                SimpleDateFormat localDf = new SimpleDateFormat(DISPLAY_DATE_FORMAT);
                localDf.setTimeZone(localTimeZone);
                // Only the CET label is replaced with Local; any other abbreviation for the device
                // default zone stays as formatted.
                out = localDf.format(parsedDate).replaceAll("CET", "Local");
            } catch(ParseException pe) {
                out = date.replaceAll(DEFAULT_REGEX_PATTERN, DEFAULT_REGEX_SUBST_LOCAL);
            }
        } else {
            out = date.replaceAll(DEFAULT_REGEX_PATTERN, DEFAULT_REGEX_SUBST_LOCAL);
        }
        return out;
    }

    public static String convertDbDateTimeToVesselString(String dbDateTime, LatLng position, String tz) {
        // Needs the fourteen-digit form: shorter input makes substring throw, and non-matching
        // input makes extractSecondsOfTheDay fail.
        String date = dbDateTime.substring(0, 8);  // YYYYMMDD
        int tod = extractSecondsOfTheDay(dbDateTime);
        // Adds 240 seconds per degree of longitude (one hour per 15 degrees), truncated toward
        // zero, with east positive. E.g. longitude -45 gives -10800 seconds.
        tod += (int) ((position.longitude/15.0) * 3600);

        // One day carry is enough while the offset stays within 12 hours either way, i.e.
        // longitude between -180 and 180. Trace: 20240301010000 at -45 gives 3600 - 10800 = -7200,
        // so the date becomes 20240229, tod becomes 79200 and the output is 2024-02-29 22:00:00
        // Local.
        if(tod < 0) {
            date = addDays(date, -1);
            tod += (24*3600);
        } else if(tod >= 24*3600) {
            date = addDays(date, 1);
            tod -= (24*3600);
        }
        return (date + toTimeString(tod)).replaceAll(DEFAULT_REGEX_PATTERN, DEFAULT_REGEX_SUBST_LOCAL);
    }

    private static int extractSecondsOfTheDay(String dbDateTime) {
        // Tab-separates the six captured groups so that split puts hours, minutes and seconds at
        // indices 3 to 5; a non-matching string stays whole, and indexing it throws.
        String s = dbDateTime.replaceAll(DEFAULT_REGEX_PATTERN, "$1\t$2\t$3\t$4\t$5\t$6");
        String tod[] = s.split("\t");

        return Integer.parseInt(tod[3]) * 3600 + Integer.parseInt(tod[4]) * 60 + Integer.parseInt(tod[5]);
    }

    private static String toTimeString(int tod) {
        // Expects 0 to 86399. E.g. 79200 gives s = 0, then 1320 minutes, m = 0 and h = 22, printed
        // as 220000.
        int s = tod % 60;
        tod = (tod-s) / 60;
        int m = tod % 60;
        int h = (tod-m) / 60;
        return String.format(Locale.ENGLISH,"%02d%02d%02d", h, m, s);
    }

    private static String addDays(String date, int days) {
        int y = Integer.parseInt(date.substring(0, 4));
        int m = Integer.parseInt(date.substring(4, 6));
        int d = Integer.parseInt(date.substring(6, 8)) + days;

        // Carries overflowing days forward month by month and wraps the month into the next year.
        // The loop below borrows from earlier months for zero or negative days, so any day offset
        // resolves.
        while(d > diasDelMes(y, m)) {
            d -= diasDelMes(y, m);
            m++;
            while(m > 12) {
                m -= 12;
                y++;
            }
        }

        while(d <= 0) {
            m--;
            while(m <= 0) {
                m += 12;
                y--;
            }
            d += diasDelMes(y, m);
        }

        return String.format(Locale.ENGLISH,"%04d%02d%02d", y, m, d);
    }

    private static int[] DAYS_OF_THE_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    private static int[] DAYS_OF_THE_MONTH_BISIESTO = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private static int diasDelMes(int y, int m) {
        // Treats every year divisible by 4 as a leap year; m must be 1 to 12 or the array lookup
        // throws.
        if(y % 4 == 0) {
            return DAYS_OF_THE_MONTH_BISIESTO[m-1];
        } else {
            return DAYS_OF_THE_MONTH[m-1];
        }
    }

}
