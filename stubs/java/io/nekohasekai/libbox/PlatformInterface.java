// Stand-in for the libbox binding's platform interface (native engine not served by any
// registry): what the app hands the engine. The stand-in engine calls openTun when its config has
// a tun inbound, as the native engine does before it reads from the VPN interface.
package io.nekohasekai.libbox;

/**
 * The binding's interface has many more methods, where this stub declares only openTun.
 */
public interface PlatformInterface {
  /** Opens the VPN interface for the tun inbound and answers its file descriptor. */
  int openTun(TunOptions options) throws Exception;
}
