package com.iflytek.b;

import com.iflytek.msc.c.e;

/**
 * Stand-in for the iFlytek speech SDK's engine-type check: whether a session runs on the local
 * engine. The stand-in has only the (stand-in) cloud engine.
 */
public class c {

    public static boolean a(e params) {
        return false;
    }
}
