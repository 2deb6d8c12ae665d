/*
 * Draws the heading of the site-profile section. The heading shows the current profile count and
 * has a trailing action that requests the add-site form through a shared flag.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.ui.components.HyperSectionTitle

internal class SitesHeaderItem(
    private val sites: State<List<CompanySiteProfile>>,
    private val showAddSite: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading sites.value here ties the title to that state, so the count redraws whenever the
        // list changes.
        HyperSectionTitle(
            "Hồ sơ Công ty / Chi nhánh (${sites.value.size})",
            trailing = "+ Lưu mạng này",
            onTrailingClick = { showAddSite.value = true }
        )
    }
}
