package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK's SpeechError (the SDK is not available): an error of a
 * recognition session with its code.
 */
public class SpeechError extends Exception {

    private final int code;

    public SpeechError(int code, String desc) {
        super(desc);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
