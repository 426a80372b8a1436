package brirora.guitar.solo.hd;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "brirora.guitar.solo.hd";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "5.4.1";
    public static final int VERSION_CODE = 91;
}
