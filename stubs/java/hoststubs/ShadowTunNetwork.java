// Host stand-in (Robolectric shadow, registered in src/test/resources/robolectric.properties) for
// the traffic of the VPN network that ShadowVpnServiceBuilder registers: the host has no tunnel, so
// each socket, lookup or connection on it first dials the server of the running engine's route
// (BoxService.finalServer; no route or a refused dial fails it, as a dead tunnel does; a "direct"
// final dials nothing, as its traffic leaves the tunnel) and then
// goes on the host's own path. Fixed addresses are never contacted: the settings
// hoststubs.tun.addresses ("ip=host:port,...") and hoststubs.tun.names ("suffix=ip,...") point
// them at this machine; an address or name without a setting fails. Other networks keep
// Robolectric's behaviour, but for lookups: Android's per-network resolver is not on the host, so
// they use the host's own.
package hoststubs;

import android.net.Network;
import io.nekohasekai.libbox.BoxService;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import javax.net.SocketFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Network.class)
public class ShadowTunNetwork extends ShadowNetwork {
  private static final int DIAL_TIMEOUT_MILLIS = 2_000;

  @RealObject private Network realNetwork;

  private boolean isTun() {
    return ShadowVpnServiceBuilder.tunNetIds.contains(getNetId());
  }

  @Implementation
  protected InetAddress[] getAllByName(String host) throws UnknownHostException {
    if (!isTun()) {
      return InetAddress.getAllByName(host);
    }
    try {
      dialRoute();
    } catch (IOException failed) {
      throw new UnknownHostException(host + ": " + failed.getMessage());
    }
    for (String entry : setting("hoststubs.tun.names")) {
      String[] pair = entry.split("=", 2);
      if (pair.length == 2 && host.toLowerCase().endsWith(pair[0].toLowerCase())) {
        return new InetAddress[] {InetAddress.getByName(pair[1])};
      }
    }
    return InetAddress.getAllByName(host);
  }

  @Implementation
  protected URLConnection openConnection(URL url) throws IOException {
    return openConnection(url, Proxy.NO_PROXY);
  }

  @Implementation
  protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
    if (!isTun()) {
      return reflector(NetworkReflector.class, realNetwork).openConnection(url, proxy);
    }
    dialRoute();
    // The proxy argument is ignored here and traffic goes without a proxy, unlike Android's
    // Network.openConnection(url, proxy), which uses the proxy it is given.
    return url.openConnection(Proxy.NO_PROXY);
  }

  /**
   * The tunnel's path: the running engine's route server must take a connection; a "direct"
   * final goes straight.
   */
  static void dialRoute() throws IOException {
    BoxService engine = BoxService.running();
    if (engine != null && engine.finalIsDirect()) {
      return;
    }
    InetSocketAddress server = engine == null ? null : engine.finalServer();
    if (server == null) {
      throw new IOException("the tunnel has no running route");
    }
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), DIAL_TIMEOUT_MILLIS);
    }
  }

  private static String[] setting(String name) {
    String value = System.getProperty(name, "");
    return value.isEmpty() ? new String[0] : value.split(",");
  }

  /** Sockets of the VPN network; an IP address reaches this machine only through its setting. */
  static final class TunSocketFactory extends SocketFactory {
    @Override
    public Socket createSocket() {
      return new Socket() {
        @Override
        public void connect(SocketAddress endpoint, int timeout) throws IOException {
          dialRoute();
          InetSocketAddress target = (InetSocketAddress) endpoint;
          String address = target.getAddress() == null ? target.getHostString() : target.getAddress().getHostAddress();
          for (String entry : setting("hoststubs.tun.addresses")) {
            String[] pair = entry.split("=", 2);
            if (pair.length == 2 && pair[0].equals(address)) {
              int colon = pair[1].lastIndexOf(':');
              super.connect(new InetSocketAddress(pair[1].substring(0, colon), Integer.parseInt(pair[1].substring(colon + 1))), timeout);
              return;
            }
          }
          throw new IOException("no host setting for " + address);
        }
      };
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
      Socket socket = createSocket();
      socket.connect(new InetSocketAddress(host, port));
      return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      // The local address and port are ignored, whereas a SocketFactory given these arguments
      // binds the socket to them before connecting.
      return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      Socket socket = createSocket();
      socket.connect(new InetSocketAddress(host, port));
      return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      return createSocket(address, port);
    }
  }

  @ForType(Network.class)
  interface NetworkReflector {
    @Direct
    URLConnection openConnection(URL url, Proxy proxy);
  }
}
