// Stand-in for the libbox binding's ConnectionEvents, a batch of connection events sent to a command client (native engine not served by any
// registry). The code only passes it through; no member is called yet.
package io.nekohasekai.libbox;

public final class ConnectionEvents {
}
