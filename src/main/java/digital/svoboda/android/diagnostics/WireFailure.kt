/*
 * Failure categories, each carrying the fixed lowercase token it is written as.
 */
package digital.svoboda.android.diagnostics

enum class WireFailure(val wire: String) {
    Offline("offline"), Timeout("timeout"), Reset("reset"), Tls("tls"),
    Dns("dns"), Http("http"), Io("io"), Engine("engine"), Unverified("unverified"),
}
