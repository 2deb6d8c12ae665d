/*
 * A callback object that turns a saved router profile into a manually added device and then opens
 * that device.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.ui.MainViewModel

internal class AddRouterAction(
    private val vm: MainViewModel,
    private val hostOnly: String,
    private val rtr: RouterProfile,
    private val onOpenDevice: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        vm.addManualDevice(hostOnly, rtr.name, DeviceCategory.ROUTER)
        // This opens the device by the bare host, which is the same key just passed to
        // addManualDevice.
        onOpenDevice(hostOnly)
    }
}
