/*
 * Wraps openDirectUpdate as a no-argument function object that binds the context and language
 * state given at construction.
 */
package digital.svoboda.android

import android.content.Context

import androidx.compose.runtime.MutableState

internal class OpenDirectUpdateAction(
    private val context: Context,
    private val appLanguage: MutableState<AppLanguage>
) : () -> Unit {
    override fun invoke() {
        openDirectUpdate(context, appLanguage)
    }
}
