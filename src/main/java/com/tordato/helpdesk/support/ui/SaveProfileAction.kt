/*
 * Saves the trimmed nick and the avatar choice through the repository, then closes the dialog on
 * success or puts an error message into error.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState

import com.tordato.helpdesk.support.SupportRepository

/**
 * Сохранение профиля. true → закрыть диалог, false → локальная ошибка
 * (отдельный текст, если оператор заблокировал изменение профиля).
 */
suspend fun saveProfileAction(
    repository: SupportRepository,
    onDismiss: () -> Unit,
    picked: MutableState<ByteArray?>,
    removeAvatar: MutableState<Boolean>,
    nick: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // A picked image always wins; with none picked, removeAvatar true sends ByteArray(0) and false
    // sends null.
    val jpeg = picked.value ?: if (removeAvatar.value) ByteArray(0) else null
    val ok = repository.saveMyProfile(nick.value.trim(), jpeg)
    // Reset before branching, so both outcomes leave saving false.
    saving.value = false
    if (ok) onDismiss() else {
        // lastSaveLocked is read only after a failed save, to choose which message to show.
        error.value = if (repository.profiles.lastSaveLocked)
            "Оператор заблокировал изменение вашего профиля"
        else "Не удалось сохранить — проверь связь"
    }
}
