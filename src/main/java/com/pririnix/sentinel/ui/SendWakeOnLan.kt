package com.pririnix.sentinel.ui

import com.pririnix.sentinel.engine.mgmt.WakeOnLanSender

internal suspend fun MainViewModel.sendWakeOnLan(macAddress: String) {
    val r = WakeOnLanSender.send(macAddress)
    val err = r.exceptionOrNull()
    // On success the toast shows the sender's result text, or empty text if there is none.
    postToast(if (err == null) r.getOrNull().orEmpty() else "Lỗi WoL: ${err.message}")
}
