/*
 * Maps sender codes to the enum, and any unknown or null code becomes USER.
 */
package com.tordato.helpdesk.support

enum class Sender(val code: String) { USER("user"), OPERATOR("operator");
    companion object { fun of(code: String?) = if (code == "operator") OPERATOR else USER } }
