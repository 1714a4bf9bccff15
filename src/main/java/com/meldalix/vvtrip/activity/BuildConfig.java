package com.meldalix.vvtrip.activity;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
