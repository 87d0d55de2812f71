/*
 * Renders one chat attachment and manages its download. The composable keeps three pieces of state
 * keyed by the attachment's blobId: the local file, the download fraction and a loading flag.
 * Because of that key, the state resets when another attachment takes the same slot. A local fetch
 * function writes results back into that state, and a launched effect decides once per blobId
 * whether to download without a tap. The final branch picks a voice player, a picture box or a
 * file card, and all three read the same state.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordato.helpdesk.support.Attachment
import com.tordato.helpdesk.support.Message
import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.SupportRepository
import kotlinx.coroutines.launch

// Draws a single attachment as a voice player, a file row or a picture preview, and
// starts fetching the attachment when it is needed.
@Composable
private fun AttachmentView(
    message: Message,
    attachment: Attachment,
    repository: SupportRepository,
    voice: VoicePlaybackState,
    onOpenMedia: (Attachment) -> Unit,
    autoDownload: Boolean = false,
    autoDownloadPreview: Boolean = false,
    onAutoDownloadPreview: () -> Unit = {},
) {
    val c = LocalChatColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val localFile = (attachment.localPath)
    // Starts from the stored localPath only if that file exists on disk; a null value is what
    // tells fetch a download is still needed.
    val local = remember(attachment.blobId) {
        mutableStateOf(localFile?.let { java.io.File(it) }?.takeIf { it.exists() })
    }
    val progress = remember(attachment.blobId) { mutableStateOf(0f) }
    val loading = remember(attachment.blobId) { mutableStateOf(false) }

    // Returns early while a download is running or once a file is present, so a tap arriving after
    // the automatic fetch does not start a second download.
    fun fetch() {
        if (loading.value) return
        if (local.value != null) return
        loading.value = true
        progress.value = 0f
        scope.launch {
            // The callback turns byte counts into a fraction, for example 512 of 2048 gives 0.25;
            // a total of zero or less leaves progress unchanged, and coerceIn caps it at 1 if done
            // exceeds total.
            val file = repository.fetchAttachment(message, attachment) { done, total ->
                if (total > 0) progress.value = (done.toFloat() / total).coerceIn(0f, 1f)
            }
            // Loading is cleared whether or not a file came back; a null result leaves local empty
            // so a later tap can try again.
            loading.value = false
            if (file != null) local.value = file
        }
    }

    LaunchedEffect(attachment.blobId) {
        // Voice notes and video previews always download; images and photos download only when
        // MediaTools.isUnmetered reports true; anything else waits for a tap. The voice case is
        // checked first, so a voice attachment is fetched even if its name looks like an image.
        val shouldFetch = when {
            message.kind == MessageKind.VOICE -> true
            attachment.kind == "preview" && message.kind == MessageKind.VIDEO -> true
            MediaTools.isImage(attachment.name) || message.kind == MessageKind.PHOTO ->
                MediaTools.isUnmetered(context)
            else -> false
        }
        if (shouldFetch) fetch()
    }

    when {
        message.kind == MessageKind.VOICE -> {
            // Joining clientId and blobId gives each attachment its own playback key, and
            // isPlaying holds only when the shared voice state names this key.
            val key = "${message.clientId}:${attachment.blobId}"
            val isPlaying = voice.playingId == key
            VoicePlayer(voice, key, local.value)
            Row(
                modifier = Modifier.fillMaxWidth().padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The same button stops this clip when it is playing and otherwise asks the shared
                // state to play it.
                PlayButton(
                    playing = isPlaying,
                    background = c.background,
                    color = c.accent,
                ) { if (isPlaying) voice.stop() else voice.play(key) }
                Column(modifier = Modifier.weight(1f)) {
                    // An empty waveform is drawn as 28 equal bars of 30, and the played part stays
                    // at zero unless this key is the one playing.
                    Waveform(
                        samples = attachment.waveform.ifEmpty { List(28) { 30 } },
                        progress = if (isPlaying) voice.progress else 0f,
                        played = c.accent,
                        unplayed = c.textDim.copy(alpha = 0.5f),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(
                        formatDuration(attachment.durationMs),
                        color = c.textDim, fontSize = 11.sp, fontFamily = inter,
                    )
                }
            }
        }
        MediaTools.isImage(attachment.name) || message.kind == MessageKind.PHOTO -> {
            val file = local.value
            // The preview is derived from the current file, so it stays null until a download sets
            // local.
            val image by rememberPreview(file)
            Box(
                modifier = Modifier
                    .size(240.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.background)
                    .clickable {
                        // The autoDownload flag takes precedence over everything and hands the tap
                        // to the caller; otherwise a downloaded file opens and a missing one is
                        // fetched.
                        if (autoDownload) onAutoDownloadPreview()
                        else if (file != null) onOpenMedia(attachment)
                        else fetch()
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (image != null) {
                    Image(
                        bitmap = image!!,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Shown until a preview exists, with the running progress and a marker when
                    // the attachment kind is original.
                    DownloadStub(
                        loading = loading.value,
                        progress = progress.value,
                        size = attachment.size,
                        original = attachment.kind == "original",
                    )
                }
                // A video message reaches this branch only when its attachment name counts as an
                // image, and the play overlay appears only after the preview has loaded.
                if (message.kind == MessageKind.VIDEO && image != null) {
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color(0x99000000)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("▶", color = c.text, fontSize = 18.sp)
                    }
                }
            }
        }
        else -> {
            // File card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(6.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.background)
                    .clickable {
                        // The card only downloads; once local is set, fetch returns at once, so
                        // tapping a finished file has no effect here.
                        fetch()
                    }
                    .padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier = Modifier.size(38.dp).clip(RoundedCornerShape(50)).background(c.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check mark appears as soon as a local file exists; the arrow means a
                    // download is still needed.
                    Text(
                        if (local.value != null) "✓" else "⤓",
                        color = c.background, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = inter,
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(attachment.name.ifEmpty { "файл" }, color = c.text, fontSize = 14.sp, fontFamily = inter, maxLines = 1)
                    // The size text gains a suffix only for attachments whose kind is original.
                    Text(
                        "${formatSize(attachment.size)}${if (attachment.kind == "original") " · без сжатия" else ""}",
                        color = c.textDim, fontSize = 11.sp, fontFamily = inter,
                    )
                }
                // The fraction is truncated to a whole percent, so 0.437 shows as 43%, and the
                // label disappears when loading ends.
                if (loading.value) Text(
                    "${(progress.value * 100).toInt()}%",
                    color = c.accent, fontSize = 12.sp, fontFamily = inter,
                )
            }
        }
    }
}
