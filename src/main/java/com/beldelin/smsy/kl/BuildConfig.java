package com.beldelin.smsy.kl;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valneria.ggplay.koramgame.ar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "x86noWorld_ar";
  public static final int VERSION_CODE = 1756363285;
  public static final String VERSION_NAME = "1.121.082801";
  public static final boolean multiDex = false;
  public static final String FLAVOR_lyname = "world_ar";
  public static final String FLAVOR_x86so = "x86no";
}
