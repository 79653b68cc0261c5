// Part of the libbox stand-in (not served by any registry): the list-backed iterators that the
// stand-in engine hands to its callbacks, as the binding hands Go iterators.
package io.nekohasekai.libbox;

import java.util.List;

final class ListIterators {
  private ListIterators() {}

  static final class Groups implements OutboundGroupIterator {
    private final List<OutboundGroup> values;
    private int index;

    Groups(List<OutboundGroup> values) {
      this.values = values;
    }

    @Override public boolean hasNext() {
      return index < values.size();
    }

    @Override public OutboundGroup next() {
      return hasNext() ? values.get(index++) : null;
    }
  }

  static final class Items implements OutboundGroupItemIterator {
    private final List<OutboundGroupItem> values;
    private int index;

    Items(List<OutboundGroupItem> values) {
      this.values = values;
    }

    @Override public boolean hasNext() {
      return index < values.size();
    }

    @Override public OutboundGroupItem next() {
      return hasNext() ? values.get(index++) : null;
    }
  }

  static final class Strings implements StringIterator {
    private final List<String> values;
    private int index;

    Strings(List<String> values) {
      this.values = values;
    }

    @Override public int len() {
      return values.size() - index;
    }

    @Override public boolean hasNext() {
      return index < values.size();
    }

    @Override public String next() {
      return hasNext() ? values.get(index++) : "";
    }
  }
}
