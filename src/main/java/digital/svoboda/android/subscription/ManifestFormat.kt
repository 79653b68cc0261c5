/*
 * Lists the two manifest format versions, V1 and V2.
 */
package digital.svoboda.android.subscription

enum class ManifestFormat { V1, V2 }
