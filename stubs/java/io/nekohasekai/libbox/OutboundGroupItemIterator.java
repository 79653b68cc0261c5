// Stand-in for the libbox binding's outbound group item iterator (native engine not served by any registry).
package io.nekohasekai.libbox;

public interface OutboundGroupItemIterator {
  boolean hasNext();
  OutboundGroupItem next();
}
