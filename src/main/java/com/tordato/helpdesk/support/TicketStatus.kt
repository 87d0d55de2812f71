/*
 * Maps ticket status codes to statuses and chooses a display label for each viewer role.
 */
package com.tordato.helpdesk.support

enum class TicketStatus(val code: String, val title: String) {
    NEW("new", "НОВЫЙ"),
    OPEN("open", "В РАБОТЕ"),
    WAITING_USER("waiting_user", "ЖДЁТ ВАС"),
    WAITING_OPERATOR("waiting_operator", "ЖДЁТ ОТВЕТА"),
    CLOSED("closed", "ЗАКРЫТ");

    /**
     * Only the two waiting states change with operatorMode; every other status falls back to
     * title.
     */
    fun titleFor(operatorMode: Boolean): String = when (this) {
        WAITING_USER -> if (operatorMode) "ЖДЁМ КЛИЕНТА" else "ЖДЁТ ВАШЕГО ОТВЕТА"
        WAITING_OPERATOR -> if (operatorMode) "ЖДЁТ ВАШЕГО ОТВЕТА" else "ЖДЁМ ОТВЕТ ОПЕРАТОРА"
        else -> title
    }

    companion object {
        /**
         * Null or unknown codes resolve to NEW.
         */
        fun of(code: String?): TicketStatus = entries.firstOrNull { it.code == code } ?: NEW
    }
}
