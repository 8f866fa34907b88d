package org.velvevex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 14;
    /** The relay; the system property sigil.api points runs and tests at its replacement on this machine. */
    public static final String API_BASE = System.getProperty("sigil.api", "https://relay.example");
    public static final String APPLICATION_ID = "org.velvevex.app";
}
