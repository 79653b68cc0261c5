// Stand-in for the native libbox engine's entry points (not served by any registry).
package io.nekohasekai.libbox;

public final class Libbox {
  /** The command a client adds to receive the running service's outbound groups. */
  public static final int CommandGroup = 2;

  private Libbox() {}

  /** Makes this class initialise; the real binding loads its native library here. */
  public static void touch() {}

  public static String version() {
    // This stub always answers a fixed text, where the binding answers the engine's version.
    return "host-stand-in";
  }

  /** Parses the config; the service runs once started (see BoxService). */
  public static BoxService newService(String configContent, PlatformInterface platformInterface) throws Exception {
    return new BoxService(configContent, platformInterface);
  }

  public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
    return new CommandClient(handler, options);
  }
}
