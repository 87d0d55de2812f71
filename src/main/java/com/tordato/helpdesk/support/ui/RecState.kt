package com.tordato.helpdesk.support.ui

// Машина состояний записи.

internal enum class RecState { IDLE, HELD, LOCKED }
