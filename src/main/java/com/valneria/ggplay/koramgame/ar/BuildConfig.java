package com.valneria.ggplay.koramgame.ar;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
