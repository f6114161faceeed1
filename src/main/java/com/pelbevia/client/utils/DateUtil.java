package com.pelbevia.client.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting.
 */
public class DateUtil {

    private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Milliseconds since the epoch as local "yyyy-MM-dd HH:mm:ss".
     */
    public static String longToStringDate(long time) {
        // A new formatter per call, since one SimpleDateFormat is not safe to share across
        // threads. It uses the JVM's default time zone.
        return new SimpleDateFormat(PATTERN).format(new Date(time));
    }
}
