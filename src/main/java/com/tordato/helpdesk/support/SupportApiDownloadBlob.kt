/*
 * Downloads a blob into a local file on the IO dispatcher, resuming from the file's current length
 * and reporting the running byte count after each chunk is written.
 */
package com.tordato.helpdesk.support

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Докачка blob с resume по Range. */
internal suspend fun SupportApi.downloadBlob(into: File, blobId: String, onProgress: (Long) -> Unit) {
    withContext(Dispatchers.IO) {
        // resume: если файл уже есть — просим продолжение по Range.
        val have = if (into.exists()) into.length() else 0L
        val conn = open("/blobs/$blobId", "GET")
        // With 1000 bytes already on disk the header is bytes=1000-, and a 206 body is appended
        // after them; a server that ignores the range sends the whole blob (200), which replaces
        // them.
        if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
        if (conn.responseCode !in 200..299) throw SupportApi.HttpError(conn.responseCode, conn.errorStream?.readTextSafely().orEmpty())
        // On a resume got starts at the existing length, so progress reports total bytes on disk,
        // not bytes from this request.
        val resumed = have > 0 && conn.responseCode == 206
        var got = if (resumed) have else 0L
        conn.inputStream.use { input ->
            FileOutputStream(into, resumed).use { output ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    output.write(buf, 0, n); got += n
                    onProgress(got)
                }
            }
        }
    }
}
