package com.lorvotor.absensi;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lorvotor.absensi";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "1.0.9";
    public static final String SERVER_URL = "https://server.example";
    public static final boolean IZINKAN_HTTP = false;
    public static final boolean DEBUG = false;
}
