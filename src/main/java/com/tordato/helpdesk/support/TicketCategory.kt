/*
 * Maps ticket category codes to categories with a short title; an empty or unknown code means no
 * category (null).
 */
package com.tordato.helpdesk.support

enum class TicketCategory(val code: String, val title: String) {
    CRASH("crash", "ВЫЛЕТ"),
    BUG("bug", "ОШИБКА"),
    SUGGESTION("suggestion", "ИДЕЯ"),
    QUESTION("question", "ВОПРОС"),
    ALIEN("alien", "ОПЕРАТОР"),
    CONNECTION("connection", "СВЯЗЬ"),
    SPEED("speed", "СКОРОСТЬ"),
    ACCOUNT("account", "АККАУНТ"),
    PRIVACY("privacy", "ПРИВАТНОСТЬ"),
    COMPAT("compat", "СОВМЕСТИМОСТЬ"),
    FEEDBACK("feedback", "ОТЗЫВ"),
    OTHER("other", "ДРУГОЕ");

    companion object {
        fun of(code: String?): TicketCategory? = entries.firstOrNull { it.code == code }
    }
}
