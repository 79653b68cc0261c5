/*
 * Passes the caller's Compose states unchanged to checkDirectUpdate and adds a fixed final
 * argument of true.
 */
package digital.svoboda.android

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun directUpdateCheck(
    context: Context,
    checkingDirectUpdate: MutableState<Boolean>,
    lastDirectUpdateCheck: MutableState<Long?>,
    appLanguage: MutableState<AppLanguage>,
    directUpdateAvailable: MutableState<Boolean>,
) {
    // Argument order must match checkDirectUpdate's parameters; the states are shared holders, so
    // any writes the callee makes are seen by the caller.
    checkDirectUpdate(
        context,
        checkingDirectUpdate,
        lastDirectUpdateCheck,
        appLanguage,
        directUpdateAvailable,
        true,
    )
}
