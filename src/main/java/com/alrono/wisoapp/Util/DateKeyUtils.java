/*
 * Converts UTC timestamp strings to Date, Calendar and local display strings, computes an expiry
 * by adding a year or a month, and shifts key bytes in place. The parsing helpers share one input
 * pattern with a literal Z and parse it as UTC, while their output is formatted in the device's
 * default time zone. On a parse failure they print a stack trace and return null, except
 * parseShort. decryptKey and the array-only encryptKey undo each other on the same array.
 */
package com.alrono.wisoapp.Util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// Date parsing and key obfuscation helpers
public class DateKeyUtils {
    /**
     * Parses a date, a time and a numeric zone offset, then adds one year when period is 1200 and
     * one month for any other period. Returns null when value does not parse. Calendar.add keeps
     * the day of month within the new month's length.
     */
    private static Calendar getExpirationCalendar(String value, int period) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZZZ", Locale.getDefault());
        Calendar expirationCalendar = null;

        try {
            Date expirationDate = dateFormat.parse(value);

            expirationCalendar = Calendar.getInstance();
            expirationCalendar.setTime(expirationDate);

            if (period == 1200) expirationCalendar.add(Calendar.YEAR, 1);
            else expirationCalendar.add(Calendar.MONTH, 1);
        }
        catch (ParseException parseException) {
            parseException.printStackTrace();
        }

        return expirationCalendar;
    }

    public static String decryptDatabaseKey(String encryptedKey) {
         // getBytes uses the platform default charset. Each byte is lowered by 9 and then becomes
         // one char, so the result has one char per byte. Example: byte 107 becomes 98.
         byte encryptedBlowfishKey[] = encryptedKey.getBytes();

            for (int i = 0; i < encryptedBlowfishKey.length; i++) {
            encryptedBlowfishKey[i] -= 9;
        }

        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < encryptedBlowfishKey.length; i++) {
            builder.append(Character.toString((char)encryptedBlowfishKey[i]));
        }

        return builder.toString();
    }

    public static void decryptKey(byte[] encryptLoadData) {
        // Adds each byte's index to it in place, wrapping modulo 256. Index 3 holding 100 becomes
        // 103, and index 200 holding 100 becomes 44.
        for (int i = 0; i < encryptLoadData.length; i++) {
            encryptLoadData[i] += i;
        }
    }

    public static String encryptKey(byte[] encryptLoadData, String encryptedBlowfishKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Subtracts each index in place, undoing decryptKey, then passes the changed caller array
        // to CryptoUtil.encrypt with the given key.
        for (int i = 0; i < encryptLoadData.length; i++) {
            encryptLoadData[i] -= i;
        }


        return CryptoUtil.encrypt(encryptLoadData, encryptedBlowfishKey);
    }

    public static byte[] encryptKey(byte[] encryptLoadData) {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < encryptLoadData.length; i++) {
            // Subtracts each index in place and returns the same array, so the caller's input is
            // changed as well.
            encryptLoadData[i] -= i;

            stringBuilder.append(Character.toString((char) encryptLoadData[i]));
        }

        return encryptLoadData;
    }

    public static boolean isDateExpiration(String expirationString, int period) {
        // True only when the current time is strictly after the expiry that getExpirationCalendar
        // computes from the same string and period.
        long expirationDate = getExpirationCalendar(expirationString, period).getTimeInMillis();
        long currentDate = Calendar.getInstance().getTimeInMillis();
        return currentDate > expirationDate;
    }

    public static String parseDateSecond(String inputDate) {
        // The kk pattern prints hours 1 to 24, so a time whose local hour is midnight appears as
        // 24.
        return parseDateShort(inputDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd kk:mm:ss");
    }

    public static String parseDateShort(String inputDate) {
        return parseDateShort(inputDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd kk:mm");
    }

    public static String parseDateShort(String inputDate, String outputDateFormat) {
        return parseDateShort(inputDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", outputDateFormat);
    }

    public static String parseDateShort(String inputDate, String inputDateFormat, String outputDateFormat) {
        // Parse the input date as UTC
        SimpleDateFormat dateFormat = new SimpleDateFormat(inputDateFormat, Locale.getDefault());
        // The quoted 'Z' is matched as plain text, not as a zone, so setting UTC here makes the
        // parse treat the input as UTC. The output formatter keeps the default zone, so the result
        // is local time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

        try {
            Date date = dateFormat.parse(inputDate);

            // Format with the requested output pattern
            dateFormat = new SimpleDateFormat(outputDateFormat, Locale.getDefault());
            return dateFormat.format(date);
        }
        catch (ParseException parseException) {
            parseException.printStackTrace();
        }

        return null;
    }

    public static String parseDateShortDay(String inputDate) {
        // To extract the date string without time
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

        try {
            Date date = dateFormat.parse(inputDate);

            // Extract the complete date
            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Formatted in the default zone, so a UTC time late in the day can give the next date
            // in zones ahead of UTC.
            return dateFormat.format(date);
        }
        catch (ParseException parseException) {
            parseException.printStackTrace();
        }

        return null;
    }

    public static String parseDateSubscribeString(String date, int period) {
        Calendar expirationCalendar = getExpirationCalendar(date, period);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        return dateFormat.format(expirationCalendar.getTime());
    }

    public static String parseLongDateToString(Date inputDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm", Locale.getDefault());
        return dateFormat.format(inputDate);
    }

    public static Calendar parseShort(String date) {
        SimpleDateFormat dateShortFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateShortFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

        Calendar calendar = Calendar.getInstance();
        Date nowDate = new Date();
        try {
            // On a parse failure nowDate keeps the current time, so the calendar holds the current
            // time instead of null.
            nowDate = dateShortFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        calendar.setTime(nowDate);

        return calendar;
    }

    public static Date parseStringShortToDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Zulu"));

        try {
            return dateFormat.parse(date);
        }
        catch (ParseException parseException) {
            parseException.printStackTrace();
        }

        return null;
    }
}
