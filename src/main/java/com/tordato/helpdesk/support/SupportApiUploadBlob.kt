/*
 * Uploads a file in 512 KiB PUT chunks, each tagged with its starting offset, and returns the last
 * offset the server acknowledged.
 */
package com.tordato.helpdesk.support

import java.io.File
import java.io.RandomAccessFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Дозаливка blob кусками с resume по текущему смещению. Возвращает итоговое смещение. */
internal suspend fun SupportApi.uploadBlob(file: File, blobId: String, onProgress: (Long, Long) -> Unit): Long = withContext(Dispatchers.IO) {
    val total = file.length()
    var offset = 0L
    val chunk = 512 * 1024
    val buf = ByteArray(chunk)
    while (offset < total) {
        val n = RandomAccessFile(file, "r").use { raf ->
            // перейти к offset и прочитать очередной кусок
            raf.seek(offset)
            raf.read(buf, 0, minOf(chunk.toLong(), total - offset).toInt())
        }
        // A read of zero or -1 bytes, for example if the file shrank, ends the upload at the
        // offset reached so far.
        if (n <= 0) break
        val conn = open("/blobs/$blobId", "PUT")
        conn.setRequestProperty("X-Upload-Offset", offset.toString())
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.doOutput = true
        conn.setFixedLengthStreamingMode(n)
        conn.outputStream.use { it.write(buf, 0, n) }
        // The server's received count becomes the next offset. If that field is missing, the
        // offset moves forward by n, for example from 0 to 524288.
        val resp = conn.readJson(); offset = resp.optLong("received", offset + n)
        onProgress(offset, total)
    }
    offset
}
