package digital.svoboda.android.diagnostics

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

  /**
  * Process-wide holder of the active Diagnostics pilot. The first installed
  * pilot stays active until [close].
  */
object ProcessAndroidDiagnosticsPilot {
  private val activePilot = MutableStateFlow<AndroidDiagnosticsPilot?>(null)

  val active: StateFlow<AndroidDiagnosticsPilot?> =
    activePilot.asStateFlow()

  /**
   * Installs the pilot only if none is active yet.
   *
   * @return False when a pilot is already installed.
   */
  @Synchronized
  fun install(pilot: AndroidDiagnosticsPilot): Boolean {
    if (activePilot.value == null) {
      // The session is set before the pilot is published, so any observer of active finds it
      // already in capture.
      StartupDiagnosticCapture.session = pilot.session
      activePilot.value = pilot
      return true
    }
    return false
  }

  /** Clears the capture session and closes the active pilot. */
  @Synchronized
  fun close() {
    // Capture stops before the pilot is closed.
    StartupDiagnosticCapture.session = null
    activePilot.value?.close()
    // Cleared only after close, so a new install can succeed only once the old pilot is closed.
    activePilot.value = null
  }
}
