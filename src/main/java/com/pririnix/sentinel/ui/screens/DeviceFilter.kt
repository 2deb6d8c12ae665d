/*
 * Enumerates seven device categories, each constant carrying its own display text in label.
 */
package com.pririnix.sentinel.ui.screens

enum class DeviceFilter(val label: String) {
    ALL("Tất cả"), ROGUE("Chưa cấp phép"), ROUTER("Router / Modem"),
    CAMERA("Camera / NVR"), PC_SERVER("PC / Server"), SWITCH("Switch / AP"),
    OTHER("Máy in / Khác")
}
