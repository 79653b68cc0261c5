/*
 * Fixed set of three distribution values for diagnostics.
 */
package digital.svoboda.android.diagnostics

enum class PilotDistribution { AndroidDirect, AndroidPlay, Other }
