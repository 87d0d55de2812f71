package com.belvalor.pcmonitor;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.belvalor.pcmonitor";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String RELAY_ORIGIN = "https://relay.example";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "2.1.9";
}
