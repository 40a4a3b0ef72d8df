package com.elronix.softphonelib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "nl.example.Calling";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "example_commercial";
  public static final int VERSION_CODE = 3577;
  public static final String VERSION_NAME = "3.5.7.7";
}
