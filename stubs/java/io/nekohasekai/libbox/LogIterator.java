// Stand-in for the libbox binding's log iterator (native engine not served by any registry). The
// code only passes it through; no member is called yet.
package io.nekohasekai.libbox;

public interface LogIterator {
}
