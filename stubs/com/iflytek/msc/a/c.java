package com.iflytek.msc.a;

import android.content.Context;

/**
 * Stand-in for the iFlytek speech SDK's online check, run before an online session connects.
 * The stand-in cloud is in-process (com.iflytek.msc.b.b), so there is nothing to check.
 */
public class c {

    public static void a(Context ctx) {
    }
}
