package com.fenlatra.droiddb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
