/*
 * Records microphone audio as AAC in an M4A file and, on stop, returns the file, its elapsed time
 * and a waveform of at most 40 points. start builds and starts the recorder and stamps the start
 * time. The caller then calls sample repeatedly to append levels. stop releases the recorder and
 * either deletes the file or builds the Result. levels, file and startedAt are shared by these
 * calls, and only start clears levels.
 */
package com.tordato.helpdesk.support.ui

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Micro-enregistrement vocal via MediaRecorder.
 *
 * Format : AAC dans conteneur M4A.
 * L'échantillonnage d'amplitude se fait côté appelant via [sample].
 */
class VoiceRecorder(private val context: Context) {

    data class Result(
        val file: File,
        val durationMs: Long,
        val waveform: List<Int>,
    )

    private var recorder: MediaRecorder? = null
    var file: File? = null
        private set
    private var startedAt: Long = 0L
    val levels = mutableListOf<Int>()

    /**
     * Reads 0 until the first successful start.
     */
    val durationMs: Long get() = if (startedAt == 0L) 0L else System.currentTimeMillis() - startedAt

    /**
     * Returns false if any setup step throws; the recorder it built is released, and recorder, file
     * and startedAt keep their earlier values.
     */
    fun start(dir: File): Boolean {
        var built: MediaRecorder? = null
        return runCatching {
            levels.clear()
            val out = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            val m = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }
            built = m
            m.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(64_000)
                setAudioSamplingRate(44_100)
                setOutputFile(out.absolutePath)
                prepare()
                start()
            }
            recorder = m
            file = out
            startedAt = System.currentTimeMillis()
        }.onFailure { built?.release() }.isSuccess
    }

    /** À appeler périodiquement pendant l'enregistrement pour la waveform. */
    fun sample() {
        // Yields 0 when no recorder is active or the read throws.
        val amp = runCatching { recorder?.maxAmplitude ?: 0 }.getOrElse { 0 }
        // Mappe [0..32767] vers [0..100].
        levels.add((amp * 100 / 32_767).coerceIn(0, 100))
    }

    /** Arrête sans garder le fichier s'il est trop court (<700ms) ou annulé. */
    fun stop(keep: Boolean): Result? {
        // Returns null without touching file when nothing is recording. Clearing recorder first
        // makes a second call return null too.
        val r = recorder ?: return null
        val d = durationMs
        recorder = null
        runCatching { r.stop() }
        runCatching { r.release() }
        val f = file
        // For example, a 650 ms take is deleted even when keep is true.
        return if (!keep || f == null || d < 700L) {
            f?.delete()
            file = null
            null
        } else Result(f, d, downsample(levels, 40))
    }

    private fun downsample(source: List<Int>, target: Int): List<Int> {
        // With no samples taken, the waveform is a flat line of 40 points at 12.
        if (source.isEmpty()) return List(target) { 12 }
        // Fewer than 40 samples are returned as a copy (start clears levels), so the waveform can
        // be shorter than 40 points.
        if (source.size <= target) return source.toList()
        // Each point is the maximum of its bucket. For example, 100 samples to 40 gives step 2.5:
        // bucket 0 covers indices 0..1 and bucket 1 covers 2..4.
        val step = source.size.toFloat() / target
        return (0 until target).map { i ->
            val from = (i * step).toInt()
            val to = ((i + 1) * step).toInt().coerceAtMost(source.size)
            if (to <= from) source[from] else source.subList(from, to).maxOrNull() ?: 0
        }
    }
}
