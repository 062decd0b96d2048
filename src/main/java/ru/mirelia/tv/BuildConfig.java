package ru.mirelia.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.mirelia.tv";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 106;
    public static final String VERSION_NAME = "2.5";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
