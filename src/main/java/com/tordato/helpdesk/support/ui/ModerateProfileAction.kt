package com.tordato.helpdesk.support.ui

import com.tordato.helpdesk.support.SupportRepository

/**
 * Блок/разблок профиля оператором.
 * @param locked текущее состояние блокировки — переключаем.
 */
suspend fun moderateProfileAction(repository: SupportRepository, androidId: String, locked: Boolean) =
    repository.moderateProfile(androidId, locked = !locked)
