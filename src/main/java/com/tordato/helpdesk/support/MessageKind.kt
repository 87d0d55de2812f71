/*
 * Maps message kinds to lowercase string codes and back, defaulting to TEXT.
 */
package com.tordato.helpdesk.support

/** Message kinds with their codes (text|photo|file|voice|video). */
enum class MessageKind(val code: String) {
    TEXT("text"), PHOTO("photo"), FILE("file"), VOICE("voice"), VIDEO("video");

    /**
     * Lookup compares codes case-sensitively, so "Photo" yields TEXT.
     */
    companion object {
        /** Looks up a kind by code; unknown or null codes map to TEXT. */
        fun of(code: String?): MessageKind = entries.firstOrNull { it.code == code } ?: TEXT
    }
}
