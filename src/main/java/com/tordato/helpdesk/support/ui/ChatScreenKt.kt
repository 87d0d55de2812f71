/*
 * Helpers and callbacks for a Compose chat screen: thin accessors read and write `MutableState`
 * holders, and the callbacks reset that UI state before they hand work to `SupportRepository` or
 * to a launched coroutine. A user action reaches a callback, which first clears the reply, action
 * or selection state and then sends, hides, deletes, uploads or saves. State is always reset
 * synchronously before any launched work, so the screen updates at once. Saving a photo takes two
 * steps: `onPhotoSave` stores the pending file and opens the picker, and `saveAttachment` consumes
 * that file when the picker returns a `Uri`.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.Sender
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import com.tordato.helpdesk.support.TicketCategory
import com.tordato.helpdesk.support.TicketPriority
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part of the chat screen file holds state accessors and the callbacks for
// attachments, saving, uploads, typing notices and message actions. It uses these
// members declared in other parts:
//   private fun copyToClipboard(context: Context, text: String)
//   fun setActionMessage(state: MutableState<Message?>, message: Message?)
//   private fun setReplyMessage(state: MutableState<Message?>, message: Message?)
//   private fun setFiles(state: MutableState<List<File>>, files: List<File>)
//   private fun setPendingFile(state: MutableState<File?>, file: File?)
private fun getActionMessage(state: MutableState<Message?>): Message? {
    return state.value
}

private fun getReplyMessage(state: MutableState<Message?>): Message? {
    return state.value
}

private fun getProgress(state: MutableState<Int>): Int {
    return state.value
}

private fun setProgress(state: MutableState<Int>, v: Int) {
    state.value = v
}

private fun getFiles(state: MutableState<List<File>>): List<File> {
    return state.value
}

private fun isSheetVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSheetVisible(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getSelectedIds(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

private fun isSearchActive(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSearchActive(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun isUploading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setUploading(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun getPendingFile(state: MutableState<File?>): File? {
    return state.value
}

/**
 * Reads the file that `onPhotoSave` stored, then clears it before checking the `Uri`. A cancelled
 * picker (null `uri`) therefore still drops the file, so a later result can never write the stale
 * one. With no pending file, nothing happens.
 */
private fun saveAttachment(scope: CoroutineScope, pendingFile: MutableState<File?>, context: Context, uri: Uri?) {
    val file = getPendingFile(pendingFile) ?: return
    setPendingFile(pendingFile, null)
    if (uri == null) return
    scope.launch {
        saveTo(context, uri, file)
    }
}

/**
 * The stop callback is taken when the effect starts and is called in `onDispose`, so watching ends
 * when the effect leaves composition or restarts on new keys.
 */
private fun watchTypingEffect(
    repository: SupportRepository,
    ticket: Ticket,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // watchTyping returns the callback that stops watching
    val stream = repository.watchTyping(ticket.id)
    return scope.onDispose {
        stream()
    }
}

private fun uploadAndClear(
    scope: CoroutineScope,
    files: MutableState<List<File>>,
    repository: SupportRepository,
    ticket: Ticket,
    toSend: List<File>,
    text: String,
    caseType: Boolean,
) {
    // The selection is emptied before launching, so the upload relies only on `toSend`, the list
    // the caller captured beforehand.
    setFiles(files, emptyList())
    scope.launch {
        uploadFiles(
            files = toSend, repository = repository,
            ticket = ticket, text = text, caseType = caseType,
        )
    }
}

private fun onPhotoSave(
    saveLauncher: ManagedActivityResultLauncher<CharSequence, Uri?>,
    pendingFile: MutableState<File?>,
    p: ViewerPhoto,
) {
    // The file must be stored before the picker opens, because `saveAttachment` reads it when the
    // result arrives. An empty photo name falls back to the file's own name, for example ""
    // becomes `file.name`.
    setPendingFile(pendingFile, p.file)
    saveLauncher.launch(p.name.ifEmpty { p.file.name })
}

private fun onPhotoSelected(
    snapshot: List<Message>,
    progress: MutableState<Int>,
    reply: MutableState<Message?>,
    p: ViewerPhoto,
) {
    // Resets progress to -1, then sets the reply to the first message whose `clientId` matches the
    // photo. With no match, the reply keeps its previous value.
    setProgress(progress, -1)
    snapshot.firstOrNull { it.clientId == p.clientId }?.let {
        setReplyMessage(reply, it)
    }
}

private inline fun selectedAttachments(
    rows: List<Message>,
    ids: MutableState<Set<String>>,
    onAll: (List<Attachment>) -> Unit,
) {
    // Selection ids have the form "clientId:blobId": message "m1" with blob "b2" counts as
    // selected when the set holds "m1:b2". The result follows row order, then attachment order,
    // and `onAll` still runs with an empty list when nothing is selected.
    onAll(
        rows.flatMap { m ->
            m.attachments.filter {
                getSelectedIds(ids).contains("${m.clientId}:${it.blobId}")
            }
        },
    )
}

private fun LazyListScope.populateMessageList(
    snapshot: List<Message>,
    sender: Sender,
    revealed: RevealRegistry,
    repository: SupportRepository,
    voicePlayer: VoicePlaybackState,
    groups: List<Attachment>,
    actionMsg: MutableState<Message?>,
    photo: MutableState<File?>,
    saveLauncher: MutableState<Boolean>,
    deleteMode: MutableState<Set<String>>,
) {
    // Items are keyed by `clientId`, so each row keeps its state when the list shifts. Lazy list
    // keys must be unique, and two messages with the same `clientId` would make Compose throw.
    itemsIndexed(snapshot, key = { _, it -> it.clientId }) { index, message ->
        chatItemContent(index, message, snapshot, sender, revealed, repository, voicePlayer, groups, actionMsg, photo, saveLauncher, deleteMode)
    }
}

private fun sendText(repository: SupportRepository, ticket: Ticket, text: String) {
    repository.send(ticket.id, text)
}

private fun sendAttachments(
    repository: SupportRepository,
    ticket: Ticket,
    files: List<File>,
    text: String,
    caseType: MessageKind,
) {
    repository.send(ticket.id, text, files, caseType)
}

private fun notifyTypingOnce(repository: SupportRepository, ticket: Ticket) {
    repository.notifyTyping(ticket.id)
}

private fun onCopy(
    context: Context,
    message: Message,
    actionMessage: MutableState<Message?>,
) {
    // Closes the action menu before copying the message text.
    setActionMessage(actionMessage, null)
    copyToClipboard(context, message.text)
}

private fun onEdit(
    message: Message,
    actionMessage: MutableState<Message?>,
    replyMessage: MutableState<Message?>,
) {
    setActionMessage(actionMessage, null)
    setReplyMessage(replyMessage, message)
}

private fun onDelete(
    repository: SupportRepository,
    message: Message,
    replyMessage: MutableState<Message?>,
) {
    // Only hides the message through the repository, with no coroutine; `onDeleteRemote` does the
    // same state reset but launches the remote deletion instead.
    setReplyMessage(replyMessage, null)
    repository.hideMessage(message)
}

private fun onDeleteRemote(
    scope: CoroutineScope,
    replyMessage: MutableState<Message?>,
    repository: SupportRepository,
    message: Message,
) {
    setReplyMessage(replyMessage, null)
    scope.launch {
        deleteMessageRemote(repository, message)
    }
}

private fun onPriorityChange(
    priority: TicketPriority, category: TicketCategory,
    searchActive: MutableState<Boolean>,
    save: (TicketPriority, TicketCategory) -> Unit,
) {
    // Closes search before the new priority and category are passed to `save`.
    setSearchActive(searchActive, false)
    save(priority, category)
}
