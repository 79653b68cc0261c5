// Stand-in for the libbox binding's NetworkInterface, a network interface that the platform reports to the engine (native engine not served by any
// registry). The code only passes it through; no member is called yet.
package io.nekohasekai.libbox;

public final class NetworkInterface {
}
