package com.ralvovex.videocamillusion;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
