/*
 * Network kinds that diagnostics record, such as a witness's type.
 */
package digital.svoboda.android.diagnostics

enum class ObservedNetwork { Wifi, Cellular, Ethernet, Vpn, Unknown }
