package com.tordato.helpdesk.support.ui

import androidx.compose.runtime.MutableState

internal class SelectedIdToggleAction(
  private val selectedIds: MutableState<Set<String>>
) : Function1<String, Unit> {
  override fun invoke(key: String) {
    // Assigns a new set rather than mutating the old one, so the state's value actually changes.
    // For example, {a,b} toggled with b gives {a}, and toggled with c gives {a,b,c}.
    selectedIds.value = if(selectedIds.value.contains(key)) selectedIds.value -
                                key else selectedIds.value + key
  }
}
