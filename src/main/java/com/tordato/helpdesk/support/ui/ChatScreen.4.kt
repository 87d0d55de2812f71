/*
 * Renders a full-screen delete-confirmation overlay for a chat message, plus private helpers to
 * copy text to the system clipboard and to compare two epoch-second timestamps by local calendar
 * day. DeleteDialog dims the screen, centres a card and builds one or two DeleteOption rows,
 * routing each tap to one of the caller's callbacks. Colours come from LocalChatColors and text
 * uses the shared inter font. No state is kept here; closing the dialog is up to the caller's
 * callbacks.
 */
package com.tordato.helpdesk.support.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId

// ── Delete-диалог ────────────────────────────────────────────────────────────
@Composable
fun DeleteDialog(
    title: String,
    showForAll: Boolean,
    forAllNote: String,
    onDismiss: () -> Unit,
    onMine: () -> Unit,
    onAll: () -> Unit,
) {
    // Colours come from the composition local, so the dialog follows whatever palette an enclosing
    // provider supplies.
    val c = LocalChatColors.current
    // Затемнённый фон: тап мимо карточки закрывает диалог.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        // The first 24dp padding keeps the card off the screen edges before the 320dp width cap,
        // and the second 16dp, applied after the background, insets the content inside the card.
        Column(
            Modifier.padding(24.dp).widthIn(max = 320.dp)
                .clip(RoundedCornerShape(16.dp)).background(c.surface).padding(16.dp),
        ) {
            Text(title, color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = inter)
            Spacer(Modifier.height(4.dp))
            Text("Выбери, откуда оно исчезнет.", color = c.textDim, fontSize = 12.sp, fontFamily = inter)
            Spacer(Modifier.height(12.dp))

            // The "only for me" row is always shown; only its note changes, warning when
            // showForAll is false that the other side keeps the message.
            DeleteOption(
                title = "Удалить только у себя",
                note = if (showForAll) "Собеседник его по-прежнему видит" else "У собеседника оно останется — чужое стереть нельзя",
                color = c.text,
                onClick = onMine,
            )
            // The spacer and danger-coloured "for everyone" row appear only together, and
            // forAllNote is shown only in this case.
            if (showForAll) {
                Spacer(Modifier.height(6.dp))
                DeleteOption(
                    title = "Удалить у всех",
                    note = forAllNote,
                    color = c.danger,
                    onClick = onAll,
                )
            }
            Spacer(Modifier.height(10.dp))
            // Clipping before clickable keeps the ripple rounded, and the padding after clickable
            // widens the tap target beyond the text.
            Text(
                "Отмена",
                color = c.textDim, fontSize = 13.sp, fontFamily = inter,
                modifier = Modifier.align(Alignment.End)
                    .clip(RoundedCornerShape(9.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }
    }
}

@Composable
private fun DeleteOption(
    title: String, note: String, color: Color, onClick: () -> Unit,
) {
    val c = LocalChatColors.current
    // Clip and background come before clickable so the ripple stays inside the rounded row, and
    // the padding after it makes the whole row tappable.
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(11.dp)).background(c.background)
            .clickable(onClick = onClick)
            .padding(horizontal = 13.dp, vertical = 10.dp),
    ) {
        Text(title, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = inter)
        Text(note, color = c.textDim, fontSize = 11.sp, fontFamily = inter)
    }
}

// ── Copy menu ─────────────────────────────────────────────────────────────────
private fun copyToClipboard(context: Context, text: String) {
    // If the clipboard service is unavailable, the copy silently does nothing.
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return
    // The label is only the clip's description; the copied content is text.
    cm.setPrimaryClip(ClipData.newPlainText("сообщение", text))
}

// ── Time / date helpers ───────────────────────────────────────────────────────
private fun sameDay(a: Long, b: Long): Boolean {
    // Inputs are seconds, not milliseconds, and days follow the device's zone: in a UTC-1 zone, 0
    // falls on 31 December and 3600 on 1 January, so they differ.
    val da = Instant.ofEpochSecond(a).atZone(ZoneId.systemDefault()).toLocalDate()
    val db = Instant.ofEpochSecond(b).atZone(ZoneId.systemDefault()).toLocalDate()
    return da == db
}
