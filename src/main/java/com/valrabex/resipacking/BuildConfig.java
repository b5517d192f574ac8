package com.valrabex.resipacking;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valrabex.resipacking";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";
  // Setelan build/run: -Dapi=... (mvn test mengarahkannya ke server tiruan di stubs/).
  public static final String API = System.getProperty("api", "https://packing.example/api.php");
}
