// Stand-in for the libbox binding's TunOptions (native engine not served by any registry): the
// tun inbound's settings from the config, handed to PlatformInterface.openTun.
package io.nekohasekai.libbox;

import java.util.List;

/**
 * The binding's options also carry IPv6 addresses, routes and DNS settings, where this stub
 * carries only the MTU and one address list.
 */
public final class TunOptions {
  private final int mtu;
  private final List<String> inet4Address;

  TunOptions(int mtu, List<String> inet4Address) {
    this.mtu = mtu;
    this.inet4Address = inet4Address;
  }

  public int getMTU() {
    return mtu;
  }

  /** The inbound's IPv4 addresses as "address/prefix". */
  public StringIterator getInet4Address() {
    return new ListIterators.Strings(inet4Address);
  }
}
