package com.daldato.library.dxbase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DXBTimeUtils {
    /** The date as an HTTP date, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    public static String formatDateToGMT(Date date) {
        // Locale.US keeps the day and month names in English. A new format per call because
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
