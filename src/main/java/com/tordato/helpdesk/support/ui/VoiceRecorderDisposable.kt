/*
 * Stops the voice recorder when the owning DisposableEffect leaves composition or restarts.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.DisposableEffectResult

internal class VoiceRecorderDisposable(private val recorder: VoiceRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.stop(false)
    }
}
