/*
 * Lists the five delivery states a message can hold.
 */
package com.tordato.helpdesk.support

/** Delivery status of a message. */
enum class Delivery {
    PENDING,

    SENT,

    READ,

    WAITING,

    FAILED,
}
