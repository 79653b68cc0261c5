// Stand-in for the libbox binding's string iterator (native engine not served by any registry).
package io.nekohasekai.libbox;

public interface StringIterator {
  int len();
  boolean hasNext();
  String next();
}
