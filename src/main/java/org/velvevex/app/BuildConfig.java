package org.velvevex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 14;
    public static final String API_BASE = "https://relay.example";
    public static final String APPLICATION_ID = "org.velvevex.app";
}
