package com.iflytek.msc.b;

import android.content.Context;

import com.iflytek.msc.a.h;
import com.iflytek.msc.c.e;
import com.iflytek.speech.SpeechConfig;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the iFlytek speech SDK's recognition engine and the speech cloud behind it (neither
 * is available). The audio it is fed (16-bit little-endian mono PCM) is measured here: the volume
 * from each chunk's loudness; the end of speech from the silence after speech was heard, or from
 * a long silence with no speech at all. In place of the cloud's answer it returns the transcript
 * that the system property vvtrip.voice.transcript gives, and only when speech was heard.
 */
public class b {

    public enum a {
        hasResult, resultOver, noResult
    }

    /** a chunk whose RMS amplitude is above this holds speech */
    static final int SPEECH_RMS = 500;
    /** silence after speech that ends it */
    static final int END_SILENCE_MS = 600;
    /** silence with no speech heard that ends the input */
    static final int FRONT_SILENCE_MS = 2000;

    private int rate = 16000;
    private boolean speechHeard;
    private long silentSamples;
    private int volume;
    private boolean inputOver;
    private byte[] result;
    private int upflow;
    private int downflow;

    public b() {
    }

    /** connects to the cloud with the application's init parameters: nothing to connect to here */
    public static void a(Context ctx, String initParam) {
        h.a("connect " + initParam);
    }

    /** starts a recognition */
    public void a(Context ctx, String scene, e params, String grammar, boolean sms) {
        rate = SpeechConfig.a();
        speechHeard = false;
        silentSamples = 0;
        volume = 0;
        inputOver = false;
        result = null;
    }

    /** feeds audio */
    public void a(byte[] data, int len) {
        int samples = len / 2;
        double sum = 0;
        for (int k = 0; k + 1 < len; k += 2) {
            int s = (short) ((data[k] & 0xff) | (data[k + 1] << 8));
            sum += (double) s * s;
        }
        double rms = samples == 0 ? 0 : Math.sqrt(sum / samples);
        // 0..30 from the level in dB (90 dB = full scale)
        volume = (int) Math.min(30, 20 * Math.log10(Math.max(rms, 1)) / 3);
        if (rms > SPEECH_RMS) {
            speechHeard = true;
            silentSamples = 0;
        } else {
            silentSamples += samples;
        }
        upflow += len;
    }

    /** the end of speech was found */
    public boolean d() {
        long silentMs = silentSamples * 1000 / rate;
        return silentMs >= (speechHeard ? END_SILENCE_MS : FRONT_SILENCE_MS);
    }

    /** volume of the latest chunk, 0..30 */
    public int e() {
        return volume;
    }

    /** whether to poll h() for results */
    public boolean f() {
        return true;
    }

    /** end of the audio: the cloud answers now */
    public void c() {
        inputOver = true;
        if (speechHeard) {
            result = System.getProperty("vvtrip.voice.transcript", "").getBytes(StandardCharsets.UTF_8);
            downflow += result.length;
        }
    }

    public a h() {
        return inputOver ? a.resultOver : a.noResult;
    }

    /** the result text (UTF-8), null for none */
    public byte[] g() {
        return result;
    }

    /** "upflow" / "downflow": bytes sent / received */
    public int b(String key) {
        return "upflow".equals(key) ? upflow : "downflow".equals(key) ? downflow : 0;
    }

    /** the session ended, for the given reason */
    public void a(String reason) {
        h.a("session end: " + reason);
    }
}
