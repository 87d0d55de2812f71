/*
 * Holds the recorder, haptic feedback, the three-argument completion callback and the recording,
 * tick and drag-offset holders, and passes them all to stopVoiceRecording when invoked.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

class StopVoiceRecordingAction(
  val recorder: VoiceRecorder,
  val recording: MutableState<*>,
  val haptic: HapticFeedback,
  val onRecorded: Function3<*, *, *, *>,
  val tick: MutableState<*>,
  val dragDx: MutableState<*>
) : Function0<Any?> {
  override fun invoke(): Any? {
    return stopVoiceRecording(recorder, recording, haptic, onRecorded, tick, dragDx)
  }
}
