/*
 * Shows the section title for the routers list; its action button sets the caller's showAddRouter
 * state to true.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.pririnix.sentinel.ui.components.HyperSectionTitle

@Composable
internal fun LazyItemScope.RoutersAndSitesAddRouterHeader(
    showAddRouter: MutableState<Boolean>
) {
    // Remembered without keys, so every recomposition passes the same click lambda instead of a
    // new one.
    val onAdd = remember { { showAddRouter.value = true } }
    HyperSectionTitle(
        "Router quản trị (Mã hóa Keystore AES-256)",
        "+ Thêm Router",
        onAdd
    )
}
