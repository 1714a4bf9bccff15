package com.iflytek.speech;

import java.util.ArrayList;

/**
 * Stand-in for the iFlytek speech SDK's recognition listener: what a session (com.iflytek.msc.b.c)
 * reports, from its own thread.
 */
public interface g {

    /** results; isLast marks the final one */
    void a(ArrayList<RecognizerResult> results, boolean isLast);

    /** recording has begun */
    void b();

    /** end of speech (end point found or speech timeout) */
    void a();

    /** input volume, 0..30 */
    void a(int volume);

    /** the session was cancelled */
    void c();

    /** the session ended; error is null on success */
    void a(SpeechError error);
}
