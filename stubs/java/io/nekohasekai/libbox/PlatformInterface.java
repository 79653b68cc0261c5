// Stand-in for the libbox binding's platform interface (native engine not served by any
// registry): what the app hands the engine (tun, interfaces). The stand-in builds no tunnel and
// calls none of it yet.
package io.nekohasekai.libbox;

public interface PlatformInterface {
}
