/*
 * Each helper touches exactly one Compose state holder: setters assign its value, readers return
 * it, and none adds checks or side effects.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.input.TextFieldValue
import com.tordato.helpdesk.support.TicketCategory
import java.io.File

// Small state setters and value readers that the chat screen's composables use for their UI state.

private fun setTicketCategory(state: MutableState<TicketCategory>, category: TicketCategory) { state.value = category }

/**
 * Reading state.value inside a composable subscribes that composable to later changes of this
 * alpha.
 */
private fun pendingUfoAlpha(state: State<Float>): Float = state.value

/**
 * Passing null clears the attachment; the file is stored as given, with no check that it exists.
 */
private fun setAttachmentFile(state: MutableState<File?>, file: File?) { state.value = file }

private fun attachmentBitmap(state: State<ImageBitmap?>): ImageBitmap? = state.value

/**
 * This and the next reader have identical bodies, so which progress each returns depends only on
 * the state the caller passes.
 */
private fun downloadStubProgressFirst(state: State<Float>): Float = state.value

private fun downloadStubProgressSecond(state: State<Float>): Float = state.value

/**
 * The whole TextFieldValue is stored, so text and selection change together.
 */
private fun setInputValue(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }

private fun setRecState(state: MutableState<RecState>, recState: RecState) { state.value = recState }

private fun inputBarFlag(state: State<Boolean>): Boolean = state.value

private fun recordingIndicatorLevel(state: State<Float>): Float = state.value

private fun sendButtonEnabled(state: State<Boolean>): Boolean = state.value

private fun sendButtonAlpha(state: State<Float>): Float = state.value

private fun micButtonAlpha(state: State<Float>): Float = state.value
