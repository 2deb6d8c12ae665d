/*
 * Lays out a horizontally scrollable row of filter chips, one per site in sites, and marks as
 * selected the chip whose id equals activeSiteId. Tapping a chip asks vm.repo to select that site,
 * and each chip's trailing close button deletes it. The row keeps no state of its own beyond its
 * scroll position, so a new selection shows only once activeSiteId changes.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.ui.MainViewModel

@Composable
internal fun LazyItemScope.RoutersAndSitesChipRow(
    sites: State<List<CompanySiteProfile>>,
    vm: MainViewModel,
    activeSiteId: State<String>
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (site in sites.value) {
            val selected = site.id == activeSiteId.value
            // Keyed on vm and site, so each chip's click lambda is rebuilt only when either one
            // changes.
            val onSelect = remember(vm, site) { { vm.repo.selectCompanySite(site.id) } }
            FilterChip(
                selected = selected,
                onClick = onSelect,
                label = { RoutersAndSitesSiteLabel(site) },
                trailingIcon = { RoutersAndSitesDeleteButton(vm, site) }
            )
        }
    }
}
