/*
 * A callback that starts the view model's MikroTik REST fetch for the given router profile.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.ui.MainViewModel

internal class FetchMikroTikAction(private val vm: MainViewModel, private val rtr: RouterProfile) : () -> Unit {
    override fun invoke() {
        vm.fetchMikroTikRest(rtr)
    }
}
