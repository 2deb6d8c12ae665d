package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.SecurityAlert

// Maps a list index to the content type of the alert at that position.
class DashboardItemContentType(
    private val contentType: (SecurityAlert) -> Any?,
    private val items: List<SecurityAlert>,
) : (Int) -> Any? {
    /**
     * A null result is allowed; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
