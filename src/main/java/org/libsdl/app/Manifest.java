/*
 * Exposes a single constant permission name through a nested permission class.
 */
package org.libsdl.app;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String C2D_MESSAGE="com.brilefen.Matific.permission.C2D_MESSAGE";
  }
}
