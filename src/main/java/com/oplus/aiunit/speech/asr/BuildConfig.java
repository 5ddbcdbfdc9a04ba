package com.oplus.aiunit.speech.asr;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  /** debug开关 */
  public static final boolean DEBUG = false;
  /** apiLevel */
  public static final int API_LEVEL = 144;
  public static final String LIBRARY_PACKAGE_NAME = "com.oplus.aiunit.speech.asr";
  public static final String BUILD_TYPE = "release";
}
