// Stand-in for the libbox engine's box service (not served by any registry). It builds no tunnel:
// it parses the sing-box JSON config it is given and, once started, runs the URL tests of its
// "urltest" groups for real, as a timed TCP connect to each member's server and server_port
// (the native engine sends an HTTP request through the outbound instead). Command clients of this
// process see its groups; one service runs at a time.
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
  private static final int TEST_TIMEOUT_MILLIS = 5_000;
  private static final long TEST_INTERVAL_MILLIS = 180_000L;
  private static volatile BoxService running;

  private final Map<String, String> types = new LinkedHashMap<>();
  private final Map<String, InetSocketAddress> servers = new LinkedHashMap<>();
  private final Map<String, List<String>> groupMembers = new LinkedHashMap<>();
  private final Map<String, long[]> history = new ConcurrentHashMap<>();
  private final List<CommandClient> clients = new CopyOnWriteArrayList<>();
  private volatile Thread tester;
  private final PlatformInterface platformInterface;
  private JSONObject tunInbound;
  private String finalTag;

  BoxService(String configContent, PlatformInterface platformInterface) throws Exception {
    this.platformInterface = platformInterface;
    JSONObject config = new JSONObject(configContent);
    JSONArray inbounds = config.optJSONArray("inbounds");
    for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
      if ("tun".equals(inbounds.getJSONObject(i).optString("type"))) {
        tunInbound = inbounds.getJSONObject(i);
      }
    }
    JSONObject route = config.optJSONObject("route");
    finalTag = route == null ? null : route.optString("final", null);
    JSONArray outbounds = config.optJSONArray("outbounds");
    for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
      JSONObject outbound = outbounds.getJSONObject(i);
      String tag = outbound.getString("tag");
      types.put(tag, outbound.getString("type"));
      // A WireGuard outbound keeps its servers in its peers; the first one is dialled.
      JSONArray peers = outbound.optJSONArray("peers");
      JSONObject dialled = peers != null && peers.length() > 0 ? peers.getJSONObject(0) : outbound;
      if (dialled.has("server") && dialled.has("server_port")) {
        servers.put(tag, InetSocketAddress.createUnresolved(dialled.getString("server"), dialled.getInt("server_port")));
      }
      JSONArray members = outbound.optJSONArray("outbounds");
      if (members != null) {
        List<String> tags = new ArrayList<>();
        for (int j = 0; j < members.length(); j++) {
          tags.add(members.getString(j));
        }
        groupMembers.put(tag, tags);
      }
    }
  }

  /** The started service, or null (host hook: the stand-in shadows read it). */
  public static BoxService running() {
    return running;
  }

  /** The server of an outbound of the running config, or null. */
  public InetSocketAddress server(String tag) {
    return servers.get(tag);
  }

  /** The server of the route's final outbound, or null when it is a group or has none. */
  public InetSocketAddress finalServer() {
    return finalTag == null ? null : servers.get(finalTag);
  }

  /** Whether the route's final outbound is "direct": traffic that no rule matches goes straight. */
  public boolean finalIsDirect() {
    return "direct".equals(types.get(finalTag));
  }

  public void start() throws Exception {
    synchronized (BoxService.class) {
      if (running != null) {
        throw new Exception("another service is already running");
      }
      running = this;
    }
    if (tunInbound != null) {
      // The VPN interface is opened by the app; the stand-in reads nothing from it.
      List<String> addresses = new ArrayList<>();
      JSONArray address = tunInbound.optJSONArray("address");
      for (int i = 0; address != null && i < address.length(); i++) {
        addresses.add(address.getString(i));
      }
      try {
        // Every entry of the tun inbound's address list goes into the IPv4 list here, IPv6 ones
        // included, where the binding sorts the addresses into IPv4 and IPv6 lists.
        platformInterface.openTun(new TunOptions(tunInbound.optInt("mtu", 9000), addresses));
      } catch (Exception failed) {
        close();
        throw failed;
      }
    }
    Thread thread = new Thread(this::testLoop, "libbox-url-test");
    thread.setDaemon(true);
    tester = thread;
    thread.start();
  }

  public void close() throws Exception {
    synchronized (BoxService.class) {
      if (running == this) {
        running = null;
      }
    }
    Thread thread = tester;
    if (thread != null) {
      thread.interrupt();
    }
    for (CommandClient client : clients) {
      client.serviceClosed("service closed");
    }
    clients.clear();
  }

  void attach(CommandClient client) {
    clients.add(client);
    client.groupsChanged(groups());
  }

  void detach(CommandClient client) {
    clients.remove(client);
  }

  private void testLoop() {
    try {
      while (running == this) {
        for (Map.Entry<String, List<String>> group : groupMembers.entrySet()) {
          if ("urltest".equals(types.get(group.getKey()))) {
            testAll(group.getValue());
          }
        }
        List<OutboundGroup> snapshot = groups();
        for (CommandClient client : clients) {
          client.groupsChanged(snapshot);
        }
        Thread.sleep(TEST_INTERVAL_MILLIS);
      }
    } catch (InterruptedException stopped) {
      // close() ends the tests.
    }
  }

  /**
   * Tests the members at once; the round's results replace the earlier ones together when all
   * are done, and a failed test removes the member's earlier result.
   */
  private void testAll(List<String> members) throws InterruptedException {
    Map<String, long[]> round = new ConcurrentHashMap<>();
    List<Thread> threads = new ArrayList<>();
    for (String tag : members) {
      InetSocketAddress server = servers.get(tag);
      if (server == null) {
        continue;
      }
      Thread thread = new Thread(() -> {
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
          socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), TEST_TIMEOUT_MILLIS);
          int delay = (int) ((System.nanoTime() - started) / 1_000_000L);
          round.put(tag, new long[] {System.currentTimeMillis() / 1000L, delay});
        } catch (Exception failed) {
          // Left out of the round: never tested, or its result dropped.
        }
      }, "libbox-url-test-" + tag);
      thread.setDaemon(true);
      thread.start();
      threads.add(thread);
    }
    for (Thread thread : threads) {
      thread.join();
    }
    history.keySet().removeAll(members);
    history.putAll(round);
  }

  private List<OutboundGroup> groups() {
    List<OutboundGroup> groups = new ArrayList<>();
    for (Map.Entry<String, List<String>> group : groupMembers.entrySet()) {
      List<OutboundGroupItem> items = new ArrayList<>();
      for (String tag : group.getValue()) {
        long[] result = history.get(tag);
        items.add(new OutboundGroupItem(tag, result == null ? 0L : result[0], result == null ? 0 : (int) result[1]));
      }
      groups.add(new OutboundGroup(group.getKey(), types.get(group.getKey()), items));
    }
    return groups;
  }
}
