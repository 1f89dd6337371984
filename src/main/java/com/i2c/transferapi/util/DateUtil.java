package com.i2c.transferapi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Today, as the DATE columns take it (yyyy-MM-dd).
     */
    public static String getCurrentDate() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. The date is in
        // the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
