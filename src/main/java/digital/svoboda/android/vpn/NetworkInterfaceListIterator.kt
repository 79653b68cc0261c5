/*
 * Adapts a fixed list to libbox's NetworkInterfaceIterator, walking it once from front to back.
 */
package digital.svoboda.android.vpn

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

internal class NetworkInterfaceListIterator(
    private val values: List<NetworkInterface>,
) : NetworkInterfaceIterator {
    private var index = 0

    override fun hasNext(): Boolean = index < values.size

    /**
     * Returns null rather than throwing once the list is used up.
     */
    override fun next(): NetworkInterface? = if (hasNext()) values[index++] else null
}
