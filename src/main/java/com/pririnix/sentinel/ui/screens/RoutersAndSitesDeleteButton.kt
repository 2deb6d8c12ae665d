/*
 * Draws an 18 dp close icon button that deletes the given site by passing its id to
 * vm.repo.deleteCompanySite.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.ui.MainViewModel

@Composable
internal fun RoutersAndSitesDeleteButton(
    vm: MainViewModel,
    site: CompanySiteProfile
) {
    // Remembered per vm and site, so a recomposition with the same pair reuses the lambda instead
    // of building a new one.
    val onDelete = remember(vm, site) { { vm.repo.deleteCompanySite(site.id) } }
    IconButton(
        onClick = onDelete,
        modifier = Modifier.size(18.dp)
    ) {
        Icon(Icons.Filled.Close, contentDescription = null)
    }
}
