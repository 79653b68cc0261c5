/*
 * Journey kinds, each paired with the fixed token it is written as.
 */
package digital.svoboda.android.diagnostics

enum class WireJourneyKind(val wire: String) {
    Connect("connect"),
    Recovery("recovery"),
    Automatic("automatic"),
}
