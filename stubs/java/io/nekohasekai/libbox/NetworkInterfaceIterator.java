// Stand-in for the libbox binding's network interface iterator (native engine not served by any registry).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
  boolean hasNext();
  NetworkInterface next();
}
