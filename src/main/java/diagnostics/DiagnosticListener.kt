/*
 * A hook with one no-argument call, logDiagnostic, for implementers to record diagnostics.
 */
package diagnostics

interface DiagnosticListener {
    fun logDiagnostic()
}
