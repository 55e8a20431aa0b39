/*
 * Shared constants for folder paths, the log tag and the audio file name, plus a changeable pro
 * flag.
 */
package com.ralvovex.config;

public class Settings {

    public static boolean IS_PRO_VERSION = false;

    public static final String VIDEO_FOLDER = "/Videocamillusion/";
    public static final String VIDEO_THUMB = VIDEO_FOLDER + ".thumb/";
    public static final String TAG = "vid";

    public static final String AUDIO_FILE = "/sample.pcm";
}
