/*
 * When invoked, stores one fixed packet into shared state, and it can be used wherever a
 * no-argument click callback is expected.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.runtime.MutableState

import com.pririnix.sentinel.model.PacketRecord

internal class InspectPacketAction(
    private val pkt: PacketRecord,
    private val inspectedPacket: MutableState<PacketRecord?>,
) : Function0<Unit> {
    override fun invoke() {
        inspectedPacket.value = pkt
    }
}
