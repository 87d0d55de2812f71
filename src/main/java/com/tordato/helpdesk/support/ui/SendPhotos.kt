/*
 * Turns picked image files into attachments and sends them to the repository as one photo message,
 * so every photo shares the ticket and caption.
 */
package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.MessageKind
import com.tordato.helpdesk.support.OutFile
import com.tordato.helpdesk.support.SupportRepository
import com.tordato.helpdesk.support.Ticket
import java.io.File

/** Sends picked photos. In HD mode the originals are sent as they are; otherwise
 *  each photo is compressed into the repository cache first and sent as a preview. */
internal suspend fun sendPhotos(
    files: List<File>,
    repo: SupportRepository,
    ticket: Ticket,
    caption: String,
    hd: Boolean,
) {
    // Files are handled one at a time in list order, so attachment order matches the order in
    // which they were picked.
    val outs = files.map { f ->
        if (hd) OutFile(f.absolutePath, "original")
        else OutFile(MediaTools.compressImage(f, repo.cacheDir()).absolutePath, "preview")
    }
    repo.sendAttachments(ticket.id, outs, MessageKind.PHOTO, caption)
}
