/*
 * Declares the custom permission string used for cloud-to-device messages.
 */
package io.teldezo.android;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="io.teldezo.android.permission.C2D_MESSAGE";
  }
}
