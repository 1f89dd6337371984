package com.i2c.transferapi.util;

/**
 * Settings and codes shared by TransferAPI and its utilities.
 */
public class TransferConstants {

    // Logging: the TransferAPI constructors set these, CommonUtilities.log reads them
    public static String LOG_FILE_PATH = ".";
    /**
     * 2 (LOG_CONFIG) writes everything, and 1 writes only LOG_SEVERE.
     */
    public static int LOG_DEBUG_LEVEL = 2;
    public static int LOG_FILE_NO = 5;
    /**
     * 1 MiB per file; with 5 files at most about 5 MiB are kept.
     */
    public static int LOG_FILE_SIZE = 1024 * 1024;
    public static boolean logOnConsole = true;
    /**
     * Both flags may be true; log then writes to the console and the files alike.
     */
    public static boolean logOnFile = false;

    // Log levels: a message is written when its level is within LOG_DEBUG_LEVEL
    public static final int LOG_SEVERE = 1;
    public static final int LOG_CONFIG = 2;

    // Service ids of the card programs' fee table
    public static final String WEB_WITHDRAWAL = "WEB_WITHD";
    public static final String WEB_DEPOSIT = "WEB_DEP";
    public static final String ACH_DEBIT_NSF = "ACH_NSF";
    public static final String ACH_BOUNCE = "ACH_BOUNCE";

    // Device type of requests that come through the web service
    public static final String WS_DEVICE_TYPE = "WS";

    // ACH return code for insufficient funds (R00 is success)
    public static final String NSF_RET_CODE = "R01";
}
