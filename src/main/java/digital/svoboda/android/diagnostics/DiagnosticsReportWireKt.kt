@file:JvmName("DiagnosticsReportWireKt")

package digital.svoboda.android.diagnostics

/**
 * For example, 16,384 maps to From16To64KiB and 65,536 maps to From64To256KiB.
 */
internal fun controlBytesBucket(bytes: Int?): WireBytesBucket = when {
    bytes == null -> WireBytesBucket.Unknown
    bytes == 0 -> WireBytesBucket.None
    bytes < 16_384 -> WireBytesBucket.Below16KiB
    bytes < 65_536 -> WireBytesBucket.From16To64KiB
    else -> WireBytesBucket.From64To256KiB
}
