/*
 * Wraps the DNS dig input form in a card as a lazy list item. Every state holder passes unchanged
 * to DnsDigToolViewCardContent, so the caller owns the domain, server and record-type text and
 * reads edits back from them. busyState is typed only as State, so this item cannot change it.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

internal class DnsDigToolViewItem(private val palette: HyperPalette,
                                  private val vm: MainViewModel,
                                  private val domainState: MutableState<String>,
                                  private val serverState: MutableState<String>,
                                  private val recTypeState: MutableState<String>,
                                  private val busyState: State<Boolean>): @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        HyperCard { DnsDigToolViewCardContent(palette, vm, domainState, serverState, recTypeState, busyState) }
    }
}
