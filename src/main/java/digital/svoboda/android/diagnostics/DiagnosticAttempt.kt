/*
 * Declares an empty class with no members or behaviour of its own.
 */
package digital.svoboda.android.diagnostics

class DiagnosticAttempt
