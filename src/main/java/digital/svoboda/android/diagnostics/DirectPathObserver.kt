/*
 * Supplies the current path evidence the pilot checks before sending.
 */
package digital.svoboda.android.diagnostics

fun interface DirectPathObserver {
    fun evidence(): DirectPathEvidence
}
