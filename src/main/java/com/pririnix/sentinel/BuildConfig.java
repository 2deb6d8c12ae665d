package com.pririnix.sentinel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pririnix.sentinel";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.4.0-hyper4-soc";
    public static final int VERSION_CODE = 5;
}
