package com.talvato.sas.kids;

public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.talvato.sas.kids";
    public final static String BUILD_TYPE = "release";
    public final static int VERSION_CODE = 38;
    public final static String VERSION_NAME = "1.0.9";
}
