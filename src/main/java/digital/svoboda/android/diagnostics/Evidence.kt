/*
 * Tri-state result of a path check; only Confirmed counts toward admission.
 */
package digital.svoboda.android.diagnostics

enum class Evidence {
    Confirmed, Refuted, Unknown
}
