package com.m2.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.arena2reborn.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.14";
  public static final String PATCH_URL = "https://patch.example/android/";
  public static final String PATCH_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAERiNZrXb6dUfKbt10rqa9P2T4ALl0qdMh6iXEr4wl/gNMIg1cqEU1DJDAZvJWow0M5CE5xzrZgZB7gXjqmg8Rfg==";
}
