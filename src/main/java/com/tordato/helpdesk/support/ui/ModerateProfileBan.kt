/*
 * Bans the profile for androidId and returns the repository's success flag.
 */
package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.SupportRepository

internal suspend fun banProfile(repo: SupportRepository, androidId: String): Boolean =
    repo.moderateProfile(androidId, banned = true)
