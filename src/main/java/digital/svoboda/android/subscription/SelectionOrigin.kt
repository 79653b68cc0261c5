/*
 * Three origin values: one manual and two automatic.
 */
package digital.svoboda.android.subscription

enum class SelectionOrigin { MANUAL, AUTOMATIC_DEFAULT, AUTOMATIC_FALLBACK }
