package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.SecurityAlert

// Maps a list index to the key of the alert at that position.
class DashboardItemKey(
    private val key: (SecurityAlert) -> Any,
    private val items: List<SecurityAlert>,
) : (Int) -> Any {
    /**
     * Index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
