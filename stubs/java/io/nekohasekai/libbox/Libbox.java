// Stand-in for the native libbox engine's entry points (not served by any registry).
package io.nekohasekai.libbox;

public final class Libbox {
  private Libbox() {}

  /** Makes this class initialise; the real binding loads its native library here. */
  public static void touch() {}

  public static String version() {
    return "host-stand-in";
  }
}
