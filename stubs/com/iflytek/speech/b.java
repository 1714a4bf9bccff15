package com.iflytek.speech;

/**
 * Stand-in for the iFlytek speech SDK's init-parameter holder: keeps the "appid=..." text that
 * RecognizerDialog is created with, which the session hands to the engine when it connects.
 */
public class b {

    private static final b instance = new b();

    private volatile String initParam;

    public static b d() {
        return instance;
    }

    public void a(String initParam) {
        this.initParam = initParam;
    }

    public String getInitParam() {
        return initParam;
    }
}
