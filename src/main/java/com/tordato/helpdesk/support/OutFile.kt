package com.tordato.helpdesk.support

/** A local file queued for sending; kind is "original" or "preview". */
data class OutFile(
    val path: String,
    val kind: String = "original",
    /** Length in milliseconds, for voice and video. */
    val durationMs: Long = 0,
    /** Waveform amplitudes, for voice. */
    val waveform: List<Int> = emptyList(),
)
