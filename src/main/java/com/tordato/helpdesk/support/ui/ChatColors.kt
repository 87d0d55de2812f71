/*
 * Holds the chat's colour roles and builds a dark or light palette from them; every role is fixed
 * except accent, which the caller may pass in.
 */
package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Палитры чата.
 *   - [ChatColors.dark] — тёмная палитра.
 *   - [ChatColors.light] — светлая палитра.
 * Акцент передаётся снаружи (есть значение по умолчанию).
 */
data class ChatColors(
    val background: Color, // фон
    val surface: Color,    // поверхности
    val bubbleIn: Color,   // входящий пузырь
    val bubbleOut: Color,  // исходящий пузырь
    val text: Color,
    val textDim: Color,
    val accent: Color,     // акцент
    val online: Color,
    val danger: Color,     // ошибка
    val divider: Color,
) {
    companion object {
        /**
         * The default accent applies only when the caller passes none; all other dark roles stay
         * constant.
         */
        fun dark(accent: Color = Color(0xFFFDEE00)) = ChatColors(
            background = Color(0xFF111210),
            surface = Color(0xFF1A1B19),
            bubbleIn = Color(0xFF282A26),
            bubbleOut = Color(0xFF373822),
            text = Color(0xFFF2F3F7),
            textDim = Color(0xFFABB0A4),
            accent = accent,
            online = Color(0xFF4ADE80),
            danger = Color(0xFFFF4D6D),
            divider = Color(0x1AFFFFFF),
        )
        /**
         * Sets the same roles as dark, with its own values and default accent, so switching theme
         * means calling the other factory with the same accent.
         */
        fun light(accent: Color = Color(0xFF0F7FA8)) = ChatColors(
            background = Color(0xFFF3F4F8),
            surface = Color(0xFFFFFFFF),
            bubbleIn = Color(0xFFFFFFFF),
            bubbleOut = Color(0xFFD9F2FB),
            text = Color(0xFF101114),
            textDim = Color(0xFF6B7080),
            accent = accent,
            online = Color(0xFF16A34A),
            danger = Color(0xFFD92546),
            divider = Color(0x14000000),
        )
    }
}

/** The palette the chat screens read; SupportScreen provides it, the dark one is the default. */
val LocalChatColors = staticCompositionLocalOf { ChatColors.dark() }
