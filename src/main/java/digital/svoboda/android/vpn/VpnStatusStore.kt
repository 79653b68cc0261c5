/*
 * Persists the VPN's state, a user-facing message and a timestamp in private shared preferences,
 * alongside a separate three-flag safety posture. It also keeps the latest startup failure report
 * in memory as an observable flow. Every status write goes through one synchronized path that
 * stores the three status keys and replaces that report, so a plain write clears any earlier
 * failure report. Readers get defaults when keys are missing or a stored state name matches no
 * VpnState. A top-level extension checks a stored status against whether the system reports an
 * active VPN, turning lost or stale connections into failures.
 */
package digital.svoboda.android.vpn

import android.content.Context
import android.content.SharedPreferences
import digital.svoboda.android.diagnostics.LocalStartupAttempt
import digital.svoboda.android.diagnostics.LocalStartupFailure
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStatusStore {
    private const val PREFS_NAME = "svoboda-vpn-status"
    private const val KEY_STATE = "state"
    private const val KEY_MESSAGE = "message"
    private const val KEY_UPDATED_AT = "updated_at"
    private const val KEY_SAFETY_CHECKED = "safety_checked"
    private const val KEY_ALWAYS_ON = "always_on"
    private const val KEY_LOCKDOWN_ENABLED = "lockdown_enabled"

    private val currentStartupFailure = MutableStateFlow<LocalStartupFailure?>(null)
    internal val localStartupFailure: StateFlow<LocalStartupFailure?> =
        currentStartupFailure.asStateFlow()

    fun read(context: Context): VpnStatus {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An unknown stored name makes valueOf throw, and runCatching turns that into Disconnected
        // instead of failing the read.
        val state = runCatching {
            VpnState.valueOf(
                preferences.getString(
                    KEY_STATE,
                    VpnState.Disconnected.name,
                ) ?: VpnState.Disconnected.name,
            )
        }.getOrDefault(VpnState.Disconnected)
        // A missing timestamp reads as 0, which reconciledWithSystemVpn treats as unknown, so such
        // a Connecting status never counts as stale.
        return VpnStatus(
            state = state,
            message = preferences.getString(
                KEY_MESSAGE,
                "VPN is not connected.",
            ) ?: "VPN is not connected.",
            updatedAtMillis = preferences.getLong(KEY_UPDATED_AT, 0L),
        )
    }

    fun write(context: Context, state: VpnState, message: String) {
        // Passes a null report, so any startup failure already published in localStartupFailure is
        // cleared.
        writeStatus(context, state, message, null)
    }

    internal fun writePermissionFailure(context: Context) {
        // forPrivateDirect can return null; the status is then still written as Failed, just with
        // no report attached.
        val attempt = LocalStartupAttempt.forPrivateDirect()
        attempt?.stage = LocalStartupAttempt.Stage.Permission
        writeStartupFailure(
            context,
            PERMISSION_DENIED_MESSAGE,
            attempt?.report(),
        )
    }

    internal fun writeStartupFailure(
        context: Context,
        message: String,
        report: LocalStartupFailure?,
    ) {
        writeStatus(context, VpnState.Failed, message, report)
    }

    /**
     * Synchronized so the preference edit and the flow update from concurrent callers land as a
     * pair; apply() writes to disk asynchronously but later reads in this process see the new
     * values at once.
     */
    @Synchronized
    private fun writeStatus(
        context: Context,
        state: VpnState,
        message: String,
        report: LocalStartupFailure?,
    ) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_STATE, state.name)
            .putString(KEY_MESSAGE, message)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
        currentStartupFailure.value = report
    }

    fun readSafetyPosture(context: Context): VpnSafetyPosture {
        val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return VpnSafetyPosture(
            checked = preferences.getBoolean(KEY_SAFETY_CHECKED, false),
            alwaysOn = preferences.getBoolean(KEY_ALWAYS_ON, false),
            lockdownEnabled = preferences.getBoolean(KEY_LOCKDOWN_ENABLED, false),
        )
    }

    /**
     * Stored independently of the status keys and leaves the startup failure flow untouched.
     */
    fun writeSafetyPosture(context: Context, posture: VpnSafetyPosture) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SAFETY_CHECKED, posture.checked)
            .putBoolean(KEY_ALWAYS_ON, posture.alwaysOn)
            .putBoolean(KEY_LOCKDOWN_ENABLED, posture.lockdownEnabled)
            .apply()
    }
}

/**
 * A Connecting status at least this old, with no active system VPN, is turned into Failed.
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
 * Branch order matters: Disconnecting is settled first, then an active system VPN keeps any other
 * status. Example: Connecting written at 1_000 and checked at 21_000 gives 20_000 ≥ 20_000, so it
 * becomes Failed; at 20_999 it stays. Connected or Interrupted fail immediately, and other states
 * such as Failed or Disconnected pass through.
 */
internal fun VpnStatus.reconciledWithSystemVpn(
    systemVpnActive: Boolean,
    lockdownEnabled: Boolean = false,
    nowMillis: Long = System.currentTimeMillis(),
): VpnStatus = when {
    // Disconnecting completes only once the system VPN is gone; while it is still up the status is
    // kept as is.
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
