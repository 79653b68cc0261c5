// Stand-in for the libbox binding's outbound group (native engine not served by any registry): a
// group outbound of the running config with its members as the last URL test round left them.
package io.nekohasekai.libbox;

import java.util.List;

/**
 * The binding's group also reports its selected member and whether it is selectable, which this
 * stub leaves out.
 */
public final class OutboundGroup {
  private final String tag;
  private final String type;
  private final List<OutboundGroupItem> items;

  OutboundGroup(String tag, String type, List<OutboundGroupItem> items) {
    this.tag = tag;
    this.type = type;
    this.items = items;
  }

  public String getTag() {
    return tag;
  }

  public String getType() {
    return type;
  }

  public OutboundGroupItemIterator getItems() {
    return new ListIterators.Items(items);
  }
}
