package com.iflytek.msc.c;

import android.content.Context;
import android.os.SystemClock;

import com.iflytek.speech.SpeechError;

/**
 * Stand-in for the iFlytek speech SDK's session base class (the SDK is not available). It runs the
 * session's state machine on a thread of its own: the subclass (com.iflytek.msc.b.c) does one step
 * per call of a(), until the state is exiting; then b() ends the session. A step that throws ends
 * the session with that error.
 */
public class c {

    public enum a {
        init, start, recording, stoprecord, waitresult, exiting
    }

    public static final int ERROR_ENGINE = 20999;
    public static final int ERROR_RESULT_TIMEOUT = 20002;

    protected volatile a e_2 = a.init;
    /** the error the session ends with, null on success */
    protected volatile SpeechError h_2 = null;
    protected Context c_2;
    /** cancelled */
    protected volatile boolean d = false;
    /** results as raw text */
    protected boolean b_3 = false;
    /** speech timeout, ms */
    protected int a_3 = 0;
    /** when the latest result came (or the wait for results began) */
    protected volatile long f = 0;
    /** how long to wait for a result, ms */
    protected long g = 0;

    private e params = new e(null);

    public c(Context ctx) {
        c_2 = ctx;
    }

    /** the parameters the session was started with */
    protected void a(String text) {
        params = new e(text);
    }

    protected e f() {
        return params;
    }

    /** applies the parameters; called on the session thread before the first step */
    protected void h() {
        g = params.a("result_timeout", 10000);
    }

    /** one step; the base has none of its own */
    protected void a() throws Exception {
    }

    /** the end of the session; the base has nothing to release */
    protected void b() {
    }

    /** starts the session thread */
    protected void g() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                h();
                while (e_2 != a.exiting) {
                    try {
                        a();
                    } catch (SpeechError err) {
                        h_2 = err;
                        d();
                    } catch (Exception ex) {
                        h_2 = new SpeechError(ERROR_ENGINE, ex.toString());
                        d();
                    }
                }
                b();
            }
        }, "msc-session").start();
    }

    /** moves to a state; nothing moves once exiting */
    protected synchronized void a(a state) {
        if (e_2 == a.exiting) {
            return;
        }
        if (state == a.waitresult) {
            f = SystemClock.elapsedRealtime();
        }
        e_2 = state;
    }

    /** normal end */
    protected void d() {
        a(a.exiting);
    }

    /** cancel */
    public void c() {
        d = true;
        a(a.exiting);
    }

    /** ends the wait for a result when none came within timeout ms of last */
    protected void a(long last, long timeout) throws SpeechError {
        if (e_2 != a.exiting && SystemClock.elapsedRealtime() - last > timeout) {
            throw new SpeechError(ERROR_RESULT_TIMEOUT, "等待识别结果超时");
        }
    }
}
