/*
 * Holds fixed build constants for this voice module: a debug flag, package name, build type,
 * region, version code and version names.
 */
package sdk.optional.voice;

public final class VoiceBuildConfig {
  public static final boolean IS_DEBUG = false;

  public static final String PACKAGE_NAME = "com.bytedance.ttgame.module.voice.impl";

  public static final String BUILD_TYPE = "release";

  public static final String REGION = "i18n";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "2.8.5-dev5";

  public static final String SDK_VERSION = "2.8.5-dev5";
}
