package com.norrelio.player;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.norrelio.player.general";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "armGeneral";
    public static final String FLAVOR_sku = "general";
    public static final String FLAVOR_arch = "arm";
    public static final int VERSION_CODE = 268451841;
    public static final String VERSION_NAME = "1.1.1-32+general";
}
