/*
 * Error value passed through listeners: a fixed code and message plus a mutable side map.
 */
package net.vallara.ads.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * An error value: a code (see AcbAdError for the SDK's codes), a message and optional extra info.
 */
public class AcbError {
    private final int code;
    private final String message;
    /**
     * Starts empty and is returned by reference from getUserInfo(), so callers add entries to it
     * directly.
     */
    private final Map<String, Object> userInfo = new HashMap<>();

    public AcbError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        // Example: new AcbError(-1, "timeout") prints AcbError{code=-1, message=timeout}; the
        // userInfo part appears only once the map has entries.
        return "AcbError{code=" + code + ", message=" + message + (userInfo.isEmpty() ? "" : ", userInfo=" + userInfo) + "}";
    }
}
