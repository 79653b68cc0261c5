// Stand-in for the libbox binding's outbound group iterator (native engine not served by any registry).
package io.nekohasekai.libbox;

public interface OutboundGroupIterator {
  boolean hasNext();
  OutboundGroup next();
}
