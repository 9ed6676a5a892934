package valvadex.ai_google.almando_control;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "valvadex.ai_google.almando_control";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "customer";
  public static final int VERSION_CODE = 42;
  public static final String VERSION_NAME = "2.1";
  public static final String FIRMWARE_SOURCE = "LIVE";
  public static final boolean DECODER_FIRMWARE_OVERRIDE = false;
  public static final boolean MULTIPLAY_FIRMWARE_OVERRIDE = false;
}
