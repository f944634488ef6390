package nl.telrovik.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "nl.telrovik.tv";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String EXTERNAL_CLOUD_URL = System.getProperty("telrovik.cloudUrl", "https://cloud.example");
    public static final int VERSION_CODE = 10803;
    public static final String VERSION_NAME = "1.8.3";
}
