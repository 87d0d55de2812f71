package com.tordato.helpdesk.support

import java.io.File

/** A chat participant's profile as cached by Profiles; avatar is the local JPEG, if any. */
data class Profile(
    val who: String,
    val nick: String,
    val version: Int,
    val avatar: File?,
    val locked: Boolean,
    val hash: String,
)
