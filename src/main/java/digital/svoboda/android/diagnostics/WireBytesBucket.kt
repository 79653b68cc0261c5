/*
 * Byte-count ranges, each carrying the fixed lowercase token it is written as.
 */
package digital.svoboda.android.diagnostics

enum class WireBytesBucket(val wire: String) {
    None("none"), Below16KiB("lt16k"), From16To64KiB("16k-64k"),
    From64To256KiB("64k-256k"), AtLeast256KiB("gte256k"), Unknown("unknown"),
}
