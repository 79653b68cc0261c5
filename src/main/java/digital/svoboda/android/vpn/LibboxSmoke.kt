/*
 * Reports the version string of the linked libbox library.
 */
package digital.svoboda.android.vpn

import io.nekohasekai.libbox.Libbox

object LibboxSmoke {
    fun version(): String = Libbox.version()
}
