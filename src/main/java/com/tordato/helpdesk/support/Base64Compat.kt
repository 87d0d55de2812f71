/*
 * Turns bytes into Base64 text and back, statelessly.
 */
package com.tordato.helpdesk.support

import java.util.Base64

/** Base64 via java.util.Base64; encodes without padding. */
object Base64Compat {
    private val enc = Base64.getEncoder().withoutPadding()
    private val dec = Base64.getDecoder()

    fun encode(data: ByteArray): String = enc.encodeToString(data)
    /**
     * Only leading and trailing whitespace is trimmed; malformed input throws
     * IllegalArgumentException.
     */
    fun decode(text: String): ByteArray = dec.decode(text.trim())
}
