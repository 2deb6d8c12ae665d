/*
 * Lists network device kinds, each with a Vietnamese display label separate from its constant
 * name.
 */
package com.pririnix.sentinel.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization writes these by constant name by default, so renaming one changes
 * serialized values.
 */
@Serializable
enum class DeviceCategory(val labelVi: String) {
    ROUTER("Router / Gateway"),
    MODEM("Modem / ONT"),
    SWITCH_AP("Switch / Access Point"),
    CAMERA_NVR("Camera / NVR"),
    PC_WORKSTATION("Máy tính / PC"),
    SERVER_NAS("Server / NAS"),
    PRINTER("Máy in / Scanner"),
    MOBILE("Di động / Tablet"),
    IOT("IoT / Smart Device"),
    UNKNOWN("Thiết bị lạ")
}
