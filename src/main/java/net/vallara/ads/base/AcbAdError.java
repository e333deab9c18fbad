/*
 * Builds the AcbError values of the ad layer. createError takes its message from a fixed table by
 * code, while the other factories take a message from the caller. getReasonString turns an error
 * into the code text sent as the reason attribute of analytics events.
 */
package net.vallara.ads.base;

import net.vallara.ads.common.utils.AcbError;

/**
 * Factories for the ad errors. Codes: -1 generic, 1 invalid use, 2 no controller or config,
 * 3 vendor SDK error, 4 timeout, 5 vendor SDK not initialised, 9 unexpected exception,
 * 11 adapter could not be created, 14 frequency cap, 15 required config missing, 20 success without
 * an ad, 23 no activity, 25 standby wait elapsed, 26 test mode all_no_fill, 27 test mode all_fake,
 * 90 bid request failed, 91 bid vanished before load.
 */
public class AcbAdError {
    public static final int CODE_3RD_SDK = 3;
    public static final int CODE_INITIALIZE_FAILED = 5;

    /**
     * Codes 3 and 5 have no entry in the table, so createError(3) gets the message "Unknown error
     * 3"; create3rdSDKError and createInitializeFailed give those codes their own messages.
     */
    public static AcbError createError(int code) {
        return new AcbError(code, getMessage(code));
    }

    public static AcbError createCustomMsgError(int code, String msg) {
        return new AcbError(code, msg);
    }

    /**
     * A vendor SDK failure, e.g. ("GdtNative", "Gdt Error code 5004 ...").
     */
    public static AcbError create3rdSDKError(String vendorTag, String msg) {
        return new AcbError(CODE_3RD_SDK, vendorTag + ": " + msg);
    }

    public static AcbError create3rdSDKErrorWithCode(String vendorTag, int sdkCode, String msg) {
        // The SDK's own code goes into the text, not into the error code: ("X", 7, "no fill")
        // gives code 3 with the message "X (7): no fill".
        return new AcbError(CODE_3RD_SDK, vendorTag + " (" + sdkCode + "): " + msg);
    }

    public static AcbError createInitializeFailed(String vendorName) {
        // This is code 5; for example, vendor name V gives "V SDK is not initialized".
        return new AcbError(CODE_INITIALIZE_FAILED, vendorName + " SDK is not initialized");
    }

    /**
     * Value of the "reason" event attribute: the code as text, "null" without an error.
     */
    public static String getReasonString(AcbError error) {
        // Only the code is sent, so two errors with the same code and different messages look
        // alike in the events.
        return error == null ? "null" : String.valueOf(error.getCode());
    }

    private static String getMessage(int code) {
        switch (code) {
            case -1:
                return "Error";
            case 1:
                return "Invalid request";
            case 2:
                return "No config or inactive placement";
            case 4:
                return "Load timeout";
            case 9:
                return "Unexpected exception";
            case 11:
                return "Adapter create failed";
            case 14:
                return "Frequency cap reached";
            case 15:
                return "Config missing (placement id, app id or app name)";
            case 20:
                return "Load success but no ad";
            case 23:
                return "No activity";
            case 25:
                return "Standby wait time elapsed";
            case 26:
                return "Test mode all_no_fill";
            case 27:
                return "Test mode all_fake";
            case 90:
                return "Bid request failed";
            case 91:
                return "Must bid before loading";
            default:
                // Codes outside the table still get a message that carries the number.
                return "Unknown error " + code;
        }
    }
}
