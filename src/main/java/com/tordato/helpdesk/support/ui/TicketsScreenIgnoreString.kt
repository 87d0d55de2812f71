package com.tordato.helpdesk.support.ui

// Callback that ignores the given string and always yields null.
internal val IgnoreKey: (String) -> Nothing? = { null }
