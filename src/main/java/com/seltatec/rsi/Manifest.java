/*
 * Holds the full name of the app's C2D_MESSAGE permission as a constant.
 */
package com.seltatec.rsi;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.seltatec.rsi.permission.C2D_MESSAGE";
  }
}
