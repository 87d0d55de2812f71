package com.tordato.helpdesk.support.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File

/** Декодирует файл аватара в ImageBitmap; при ошибке возвращает null. */
internal fun loadAvatarBitmap(file: File): ImageBitmap? =
    runCatching { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }.getOrNull()
