/*
 * Holds the app's custom permission name as a string constant.
 */
package com.valneria.ggplay.koramgame.ar;

public final class Manifest {
  public static final class permission {
    /**
     * The value is this package name followed by a permission suffix.
     */
    public static final String C2D_MESSAGE = "com.valneria.ggplay.koramgame.ar.permission.C2D_MESSAGE";
  }
}
