/*
 * A callback that passes the router profile to the view model's enterprise connector fetch when it
 * is invoked.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.ui.MainViewModel

internal class FetchConnectorAction(private val vm: MainViewModel, private val rtr: RouterProfile) : () -> Unit {
    override fun invoke() {
        vm.fetchEnterpriseConnector(rtr)
    }
}
