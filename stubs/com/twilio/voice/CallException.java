// Stand-in for the Twilio Voice SDK and its cloud; the real calls run in native device libraries
// and Twilio's cloud, which cannot run on the JVM.
package com.twilio.voice;

public class CallException extends Exception {
    private final int errorCode;

    public CallException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }
}
