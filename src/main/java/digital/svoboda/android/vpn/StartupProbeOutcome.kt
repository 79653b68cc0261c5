/*
 * Result of one startup probe; only Transferred leads on to confirmation.
 */
package digital.svoboda.android.vpn

enum class StartupProbeOutcome {
    Transferred,
    Rejected,
    Inconclusive,
}
