package com.tordato.helpdesk.support

/** A binary part of a message. */
data class Attachment(
    val blobId: String,
    val size: Long,
    val kind: String,
    val name: String = "",
    val mime: String = "",
    val width: Int = 0,
    val height: Int = 0,
    /** Length in milliseconds. */
    val durationMs: Long = 0,
    /** Waveform amplitudes. */
    val waveform: List<Int> = emptyList(),
    /** Path of the local copy, or null if there is none. */
    val localPath: String? = null,
)
