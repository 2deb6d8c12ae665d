/*
 * Turns a subnet calculation Result into one lazy-list card: a success renders the calculation
 * with the palette through SubnetResultContent, and a failure renders the error through
 * SubnetErrorContent.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pririnix.sentinel.engine.wan.DnsWhoisSubnetTools
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.theme.HyperPalette

@Composable
internal fun LazyItemScope.SubnetCalculatorItemContent(
    calc: Result<DnsWhoisSubnetTools.SubnetCalculation>,
    palette: HyperPalette,
) {
    // fold runs exactly one of the two branches, so each call emits exactly one card.
    calc.fold(
        onSuccess = { calculation ->
            HyperCard {
                SubnetResultContent(calculation, palette)
            }
        },
        onFailure = { error ->
            HyperCard {
                SubnetErrorContent(error)
            }
        },
    )
}
