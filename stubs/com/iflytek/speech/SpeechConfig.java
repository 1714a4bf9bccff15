package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK's SpeechConfig: the recording format the recorder is built
 * with. RecognizerDialog.setSampleRate sets the rate.
 */
public class SpeechConfig {

    public enum RATE {
        rate16k(16000);

        public final int value;

        RATE(int value) {
            this.value = value;
        }
    }

    /** length of one recorded chunk */
    private static final int CHUNK_MS = 40;

    private static volatile RATE rate = RATE.rate16k;

    public static void a(RATE r) {
        rate = r;
    }

    /** sample rate in Hz */
    public static int a() {
        return rate.value;
    }

    /** bytes of one chunk of 16-bit mono PCM */
    public static int b() {
        return a() * 2 * CHUNK_MS / 1000;
    }
}
