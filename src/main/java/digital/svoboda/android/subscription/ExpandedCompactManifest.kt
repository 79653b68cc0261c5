/*
 * Holds an expanded manifest payload, its legacy SHA-256 string, and whether optional content was
 * skipped.
 */
package digital.svoboda.android.subscription

data class ExpandedCompactManifest(
    val payload: String,
    val legacySHA256: String,
    val skippedOptional: Boolean,
)
