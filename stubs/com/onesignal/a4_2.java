package com.onesignal;

/**
 * Stand-in for the push-notification SDK, which no package registry here serves. It keeps the
 * external user id that V sets and sends nothing anywhere.
 */
public final class a4_2 {
    /** The external user id last set through V. */
    public static String externalUserId;

    private a4_2() {
    }

    /** Whether the SDK must hold back the named method until the user consents; the stand-in never does. */
    public static boolean X(String methodName) {
        return false;
    }

    /** Sets the external user id; the completion handler is not called. */
    public static void V(String externalId, Object handler) {
        externalUserId = externalId;
    }
}
