package com.yw.yewu;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.yw.yewu";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1890;
    public static final String VERSION_NAME = "2.2.6";
    public static final String NOVEL_API_BASE_URL = "${novel.api.base.url}";
    public static final String AD_PROVIDER = "";
}
