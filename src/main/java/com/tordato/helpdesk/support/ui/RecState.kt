package com.tordato.helpdesk.support.ui

// Машина состояний записи.

private enum class RecState { IDLE, HELD, LOCKED }
