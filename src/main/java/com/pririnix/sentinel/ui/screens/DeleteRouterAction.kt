/*
 * A callback that deletes the router profile by its id, going straight to vm.repo instead of a
 * view-model method.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.ui.MainViewModel

internal class DeleteRouterAction(private val vm: MainViewModel, private val rtr: RouterProfile) : () -> Unit {
    override fun invoke() {
        vm.repo.deleteRouterProfile(rtr.id)
    }
}
