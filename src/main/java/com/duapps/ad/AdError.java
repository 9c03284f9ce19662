/*
 * An ad error as an immutable code and message pair, with shared constants for the common cases.
 */
package com.duapps.ad;

/**
 * An ad error: a code and its message.
 */
public class AdError {
    /**
     * The constants are single shared instances. AdError does not override equals, so two errors
     * with the same code are equal only when they are the same object; compare getErrorCode
     * instead.
     */
    public static final AdError NETWORK_ERROR = new AdError(1000, "Network Error");
    public static final AdError NO_FILL = new AdError(1001, "No Fill");
    public static final AdError DL_STRATEGY_ERROR = new AdError(1002, "DL Strategy Error");
    public static final AdError SERVER_ERROR = new AdError(2000, "Server Error");
    public static final AdError INTERNAL_ERROR = new AdError(2001, "Internal Error");
    public static final AdError UNKNOW_ERROR = new AdError(3001, "Unknow Error");
    public static final AdError IMAGE_DOWNLOAD_FAIL_ERROR = new AdError(3002, "Image Download Fail Error");

    private final int errorCode;
    private final String errorMessage;

    /**
     * Any code and message pair is accepted; nothing checks it against the constants.
     */
    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
