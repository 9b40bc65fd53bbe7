package com.rennono.nasagant;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.rennono.nasagant.tv";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "tv";
    public static final String VERSION_NAME = "1.0.13";
    public static final int VERSION_CODE = 16;
}
