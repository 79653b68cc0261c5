@file:JvmName("VpnStatusStoreKt")

package digital.svoboda.android.vpn

/**
 * A Connecting state updated at 1_000 becomes stale at 21_000, because 20_000 reaches this limit.
 * A zero timestamp never goes stale.
 */
internal const val STALE_CONNECTING_AFTER_MILLIS = 20_000L

internal const val PERMISSION_DENIED_MESSAGE = "Android VPN permission was not granted."

internal const val PROTECTION_LOST_MESSAGE =
    "VPN protection stopped unexpectedly. Direct Internet may be active."

internal const val PROTECTION_LOST_LOCKDOWN_MESSAGE =
    "VPN protection stopped unexpectedly. Android is blocking connections without VPN."

internal fun protectionLostMessage(lockdownEnabled: Boolean): String =
    if (lockdownEnabled) {
        PROTECTION_LOST_LOCKDOWN_MESSAGE
    } else {
        PROTECTION_LOST_MESSAGE
    }

/**
 * Disconnecting is checked before systemVpnActive, so it becomes Disconnected only once the system
 * VPN is gone.
 */
internal fun VpnStatus.reconciledWithSystemVpn(
    systemVpnActive: Boolean,
    lockdownEnabled: Boolean = false,
    nowMillis: Long = System.currentTimeMillis(),
): VpnStatus = when {
    state == VpnState.Disconnecting && !systemVpnActive ->
        VpnStatus(VpnState.Disconnected, "VPN is disconnected.", nowMillis)

    state == VpnState.Disconnecting -> this

    systemVpnActive -> this

    (state == VpnState.Connected || state == VpnState.Interrupted) ||
        (state == VpnState.Connecting &&
            updatedAtMillis > 0 &&
            nowMillis - updatedAtMillis >= STALE_CONNECTING_AFTER_MILLIS) ->
        VpnStatus(
            VpnState.Failed,
            protectionLostMessage(lockdownEnabled),
            nowMillis,
        )

    else -> this
}
