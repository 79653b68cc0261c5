// Host stand-in (Robolectric shadow, registered in src/test/resources/robolectric.properties) for
// android.net.VpnService.Builder.establish(): the host has no tun device. establish() answers a
// descriptor of a scratch file and registers a VPN network owned by the app, as Android does; it
// stays until that descriptor is closed. addAddress and addRoute take their string forms on the
// host's parser (Android's numeric address parser is not on the host). Sockets, lookups and connections on that network are
// stood in by ShadowTunNetwork.
package hoststubs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.net.InetAddress;
import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@Implements(className = "android.net.VpnService$Builder")
public class ShadowVpnServiceBuilder {
  private static final AtomicInteger nextNetId = new AtomicInteger(700);
  static final Set<Integer> tunNetIds = ConcurrentHashMap.newKeySet();

  @RealObject private VpnService.Builder realBuilder;

  @Implementation
  protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
    return realBuilder.addAddress(numeric(address), prefixLength);
  }

  @Implementation
  protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
    return realBuilder.addRoute(numeric(address), prefixLength);
  }

  private static InetAddress numeric(String address) throws IOException {
    if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
      throw new IllegalArgumentException("Bad address: " + address);
    }
    return InetAddress.getByName(address);
  }

  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    // This stub never returns null and registers the network whatever addresses, routes or DNS
    // servers were added. Android's establish() gives null when the app is not prepared or its VPN
    // permission was revoked.
    Context context = RuntimeEnvironment.getApplication();
    ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    ShadowConnectivityManager shadowConnectivity = Shadow.extract(connectivity);
    Network network = ShadowNetwork.newInstance(nextNetId.incrementAndGet());
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    ShadowNetworkCapabilities shadowCapabilities = Shadow.extract(capabilities);
    shadowCapabilities.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    capabilities.setOwnerUid(context.getApplicationInfo().uid);
    NetworkInfo info = ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED);
    ShadowNetwork shadowNetwork = Shadow.extract(network);
    shadowNetwork.setSocketFactory(new ShadowTunNetwork.TunSocketFactory());
    shadowConnectivity.addNetwork(network, info);
    shadowConnectivity.setNetworkCapabilities(network, capabilities);
    tunNetIds.add(shadowNetwork.getNetId());
    File scratch = File.createTempFile("host-tun", ".fd");
    scratch.deleteOnExit();
    ParcelFileDescriptor file = ParcelFileDescriptor.open(scratch, ParcelFileDescriptor.MODE_READ_WRITE);
    return new ParcelFileDescriptor(file) {
      @Override
      public void close() throws IOException {
        // Android removes the VPN network when its interface is closed.
        tunNetIds.remove(shadowNetwork.getNetId());
        shadowConnectivity.removeNetwork(network);
        super.close();
      }
    };
  }
}
