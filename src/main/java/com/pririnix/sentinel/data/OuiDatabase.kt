/*
 * Identifies network devices from MAC address prefixes and from what a scan saw on them. The
 * object holds a fixed table that maps the first three octets of a MAC address to a vendor name
 * and a default category. lookup normalizes an address, tries the table, then checks the locally
 * administered bit, and otherwise returns an unknown result. inferCategoryFromSignals takes the
 * category from lookup and may override it using open ports, service names, hostname and gateway
 * status. allVendors lists the whole table for display. The object keeps no mutable state, so
 * calls can come in any order.
 */
package com.pririnix.sentinel.data

import com.pririnix.sentinel.model.DeviceCategory

// ---------------------------------------------------------------------------
// OUI Database → maps MAC OUI prefix to vendor name
// ---------------------------------------------------------------------------
object OuiDatabase {

    /**
     * Keys must be uppercase hex in "XX:XX:XX" form, because lookup matches the first eight
     * characters of the normalized address exactly; a lowercase or dash-separated key would never
     * match. If a key is repeated, mapOf keeps the last pair without any error. The map keeps
     * insertion order, and allVendors relies on that when two display strings tie. Each pair holds
     * the display vendor name and the category used as the fallback for inferCategoryFromSignals.
     */
    private val ouiMap: Map<String, Pair<String, DeviceCategory>> = mapOf(
        // --- ROUTERS ---
        "00:0C:42" to Pair("MikroTik", DeviceCategory.ROUTER),
        "08:55:31" to Pair("MikroTik", DeviceCategory.ROUTER),
        "18:FD:74" to Pair("MikroTik", DeviceCategory.ROUTER),
        "2C:C8:1B" to Pair("MikroTik", DeviceCategory.ROUTER),
        "48:8F:5A" to Pair("MikroTik", DeviceCategory.ROUTER),
        "48:A9:8A" to Pair("MikroTik", DeviceCategory.ROUTER),
        "4C:5E:0C" to Pair("MikroTik", DeviceCategory.ROUTER),
        "64:D1:54" to Pair("MikroTik", DeviceCategory.ROUTER),
        "6C:3B:6B" to Pair("MikroTik", DeviceCategory.ROUTER),
        "74:4D:28" to Pair("MikroTik", DeviceCategory.ROUTER),
        "B8:69:F4" to Pair("MikroTik", DeviceCategory.ROUTER),
        "C4:AD:34" to Pair("MikroTik", DeviceCategory.ROUTER),
        "CC:2D:E0" to Pair("MikroTik", DeviceCategory.ROUTER),
        "D4:01:C3" to Pair("MikroTik", DeviceCategory.ROUTER),
        "D4:CA:6D" to Pair("MikroTik", DeviceCategory.ROUTER),
        "DC:2C:6E" to Pair("MikroTik", DeviceCategory.ROUTER),
        "E4:8D:8C" to Pair("MikroTik", DeviceCategory.ROUTER),

        "00:00:0C" to Pair("Cisco Systems", DeviceCategory.ROUTER),
        "00:1B:D5" to Pair("Cisco Systems", DeviceCategory.SWITCH_AP),
        "00:26:CB" to Pair("Cisco Systems", DeviceCategory.SWITCH_AP),
        "0C:85:25" to Pair("Cisco Systems", DeviceCategory.ROUTER),
        "38:ED:18" to Pair("Cisco Systems", DeviceCategory.SWITCH_AP),
        "58:AC:78" to Pair("Cisco Systems", DeviceCategory.SWITCH_AP),
        "88:15:44" to Pair("Cisco Meraki", DeviceCategory.SWITCH_AP),
        "E0:55:3D" to Pair("Cisco Meraki", DeviceCategory.SWITCH_AP),

        "04:18:D6" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "18:E8:29" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "24:5A:4C" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "44:D9:E7" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "68:72:51" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "74:83:C2" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "78:8A:20" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "80:2A:A8" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "B4:FB:E4" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "DC:9F:DB" to Pair("Ubiquiti Networks", DeviceCategory.ROUTER),
        "E0:63:DA" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "F0:9F:C2" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),
        "FC:EC:DA" to Pair("Ubiquiti Networks", DeviceCategory.SWITCH_AP),

        "00:1D:AA" to Pair("DrayTek", DeviceCategory.ROUTER),
        "00:50:7F" to Pair("DrayTek", DeviceCategory.ROUTER),
        "14:49:BC" to Pair("DrayTek", DeviceCategory.ROUTER),

        "00:09:0F" to Pair("Fortinet", DeviceCategory.ROUTER),
        "08:5B:0E" to Pair("Fortinet", DeviceCategory.ROUTER),
        "70:4C:A5" to Pair("Fortinet", DeviceCategory.ROUTER),
        "90:6C:AC" to Pair("Fortinet", DeviceCategory.ROUTER),

        "00:05:85" to Pair("Juniper Networks", DeviceCategory.ROUTER),
        "00:1A:1E" to Pair("Aruba / HPE", DeviceCategory.SWITCH_AP),
        "24:DE:C6" to Pair("Aruba / HPE", DeviceCategory.SWITCH_AP),
        "9C:1C:12" to Pair("Aruba / HPE", DeviceCategory.SWITCH_AP),
        "00:D0:F8" to Pair("Ruijie Networks", DeviceCategory.SWITCH_AP),
        "14:14:4B" to Pair("Ruijie Networks", DeviceCategory.SWITCH_AP),
        "58:69:6C" to Pair("Ruijie Networks", DeviceCategory.SWITCH_AP),
        "80:05:88" to Pair("Ruijie Networks", DeviceCategory.SWITCH_AP),

        "14:CC:20" to Pair("TP-Link", DeviceCategory.ROUTER),
        "1C:3B:F3" to Pair("TP-Link", DeviceCategory.ROUTER),
        "30:B5:C2" to Pair("TP-Link", DeviceCategory.ROUTER),
        "50:C7:BF" to Pair("TP-Link", DeviceCategory.ROUTER),
        "54:AF:97" to Pair("TP-Link", DeviceCategory.ROUTER),
        "60:E3:27" to Pair("TP-Link", DeviceCategory.ROUTER),
        "98:DA:C4" to Pair("TP-Link", DeviceCategory.ROUTER),
        "B0:BE:76" to Pair("TP-Link", DeviceCategory.ROUTER),
        "C0:06:C3" to Pair("TP-Link", DeviceCategory.ROUTER),
        "D8:0D:17" to Pair("TP-Link", DeviceCategory.ROUTER),
        "E8:48:B8" to Pair("TP-Link", DeviceCategory.ROUTER),
        "F4:F2:6D" to Pair("TP-Link", DeviceCategory.ROUTER),

        "04:92:26" to Pair("ASUSTek Router", DeviceCategory.ROUTER),
        "08:60:6E" to Pair("ASUSTek", DeviceCategory.ROUTER),
        "1C:87:2C" to Pair("ASUSTek", DeviceCategory.ROUTER),
        "2C:FD:A1" to Pair("ASUSTek", DeviceCategory.ROUTER),
        "38:D5:47" to Pair("ASUSTek", DeviceCategory.ROUTER),
        "50:46:5D" to Pair("ASUSTek", DeviceCategory.ROUTER),
        "B0:6E:BF" to Pair("ASUSTek", DeviceCategory.ROUTER),

        "00:14:6C" to Pair("NETGEAR", DeviceCategory.ROUTER),
        "28:C6:8E" to Pair("NETGEAR", DeviceCategory.ROUTER),
        "A0:04:60" to Pair("NETGEAR", DeviceCategory.ROUTER),

        "00:17:9A" to Pair("D-Link", DeviceCategory.ROUTER),
        "1C:7E:E5" to Pair("D-Link", DeviceCategory.ROUTER),

        "00:E0:FC" to Pair("Huawei", DeviceCategory.MODEM),
        "20:08:ED" to Pair("Huawei", DeviceCategory.MODEM),
        "48:46:FB" to Pair("Huawei", DeviceCategory.MODEM),
        "70:72:3C" to Pair("Huawei", DeviceCategory.MODEM),
        "88:CF:98" to Pair("Huawei", DeviceCategory.MODEM),

        "00:19:C6" to Pair("ZTE Modem/ONT", DeviceCategory.MODEM),
        "34:E0:CF" to Pair("ZTE Modem/ONT", DeviceCategory.MODEM),
        "54:22:F8" to Pair("ZTE Modem/ONT", DeviceCategory.MODEM),
        "78:96:82" to Pair("ZTE Modem/ONT", DeviceCategory.MODEM),
        "D4:72:26" to Pair("ZTE Modem/ONT", DeviceCategory.MODEM),

        "A4:F4:C2" to Pair("VNPT Technology", DeviceCategory.MODEM),
        "D4:9A:A0" to Pair("VNPT Technology", DeviceCategory.MODEM),

        // --- SECURITY CAMERAS & NVRS ---
        "00:BC:00" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "18:68:CB" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "28:57:BE" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "44:19:B6" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "4C:BD:8F" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "54:C4:15" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "64:DB:8B" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "80:7C:62" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "A4:14:37" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "B4:A3:82" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "BC:AD:28" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "C0:56:E3" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "C4:2F:90" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "D4:E8:53" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "E0:BA:AD" to Pair("Hikvision", DeviceCategory.CAMERA_NVR),
        "EC:A9:71" to Pair("Ezviz / Hikvision", DeviceCategory.CAMERA_NVR),

        "14:A7:8B" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "38:AF:29" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "3C:EF:8C" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "4C:11:BF" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "6C:1C:71" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "90:02:A9" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "A0:BD:1D" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "BC:32:5F" to Pair("Dahua / Imou", DeviceCategory.CAMERA_NVR),
        "E0:50:8B" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),
        "F8:CE:07" to Pair("Dahua Technology", DeviceCategory.CAMERA_NVR),

        "00:40:8C" to Pair("Axis Communications", DeviceCategory.CAMERA_NVR),
        "AC:CC:8E" to Pair("Axis Communications", DeviceCategory.CAMERA_NVR),
        "B8:A4:4F" to Pair("Axis Communications", DeviceCategory.CAMERA_NVR),

        "EC:71:DB" to Pair("Reolink", DeviceCategory.CAMERA_NVR),
        "48:EA:63" to Pair("Uniview (UNV)", DeviceCategory.CAMERA_NVR),
        "6C:F1:7E" to Pair("Uniview (UNV)", DeviceCategory.CAMERA_NVR),

        // --- VIRTUALIZATION & SOFTWARE VM ---
        "00:0C:29" to Pair("VMware ESXi/VM", DeviceCategory.SERVER_NAS),
        "00:50:56" to Pair("VMware Virtual", DeviceCategory.SERVER_NAS),
        "00:15:5D" to Pair("Microsoft Hyper-V", DeviceCategory.SERVER_NAS),
        "08:00:27" to Pair("Oracle VirtualBox", DeviceCategory.PC_WORKSTATION),
        "52:54:00" to Pair("QEMU / KVM / Proxmox", DeviceCategory.SERVER_NAS),

        // --- NAS / DEDICATED SERVERS STORAGE ---
        "00:11:32" to Pair("Synology NAS", DeviceCategory.SERVER_NAS),
        "90:09:D0" to Pair("Synology NAS", DeviceCategory.SERVER_NAS),
        "00:08:9B" to Pair("QNAP NAS", DeviceCategory.SERVER_NAS),
        "24:5E:BE" to Pair("QNAP NAS", DeviceCategory.SERVER_NAS),

        "B8:27:EB" to Pair("Raspberry Pi", DeviceCategory.SERVER_NAS),
        "DC:A6:32" to Pair("Raspberry Pi", DeviceCategory.SERVER_NAS),
        "E4:5F:01" to Pair("Raspberry Pi", DeviceCategory.SERVER_NAS),
        "2C:CF:67" to Pair("Raspberry Pi", DeviceCategory.SERVER_NAS),

        // --- COMPUTERS & WORKSTATIONS / MOTHERBOARDS ---
        "00:14:22" to Pair("Dell", DeviceCategory.PC_WORKSTATION),
        "14:FE:B5" to Pair("Dell", DeviceCategory.PC_WORKSTATION),
        "18:03:73" to Pair("Dell", DeviceCategory.PC_WORKSTATION),
        "54:BF:64" to Pair("Dell", DeviceCategory.PC_WORKSTATION),
        "B0:83:FE" to Pair("Dell Server/PC", DeviceCategory.SERVER_NAS),
        "D4:BE:D9" to Pair("Dell", DeviceCategory.PC_WORKSTATION),
        "F8:B1:56" to Pair("Dell", DeviceCategory.PC_WORKSTATION),

        "00:1A:4B" to Pair("HP / HPE", DeviceCategory.PC_WORKSTATION),
        "3C:D9:2B" to Pair("HP / HPE", DeviceCategory.SERVER_NAS),
        "9C:8E:99" to Pair("HP / HPE", DeviceCategory.SERVER_NAS),

        "00:21:CC" to Pair("Lenovo / ThinkPad", DeviceCategory.PC_WORKSTATION),
        "28:D2:44" to Pair("Lenovo", DeviceCategory.PC_WORKSTATION),
        "50:7B:9D" to Pair("Lenovo", DeviceCategory.PC_WORKSTATION),
        "98:FA:9B" to Pair("Lenovo", DeviceCategory.PC_WORKSTATION),

        "00:1B:21" to Pair("Intel NIC", DeviceCategory.PC_WORKSTATION),
        "3C:A9:F4" to Pair("Intel Corporate", DeviceCategory.PC_WORKSTATION),
        "68:05:CA" to Pair("Intel Ethernet", DeviceCategory.SERVER_NAS),
        "A4:BF:01" to Pair("Intel Server/NUC", DeviceCategory.SERVER_NAS),

        "00:E0:4C" to Pair("Realtek NIC", DeviceCategory.PC_WORKSTATION),
        "52:54:4C" to Pair("Realtek NIC", DeviceCategory.PC_WORKSTATION),
        "70:85:C2" to Pair("ASRock PC", DeviceCategory.PC_WORKSTATION),
        "B4:2E:99" to Pair("Giga-Byte PC", DeviceCategory.PC_WORKSTATION),
        "D8:CB:8A" to Pair("MSI PC", DeviceCategory.PC_WORKSTATION),

        // --- PRINTERS ---
        "00:00:48" to Pair("Epson Printer", DeviceCategory.PRINTER),
        "00:1E:8F" to Pair("Canon Printer", DeviceCategory.PRINTER),
        "00:80:77" to Pair("Brother Printer", DeviceCategory.PRINTER),
        "30:05:5C" to Pair("Brother Printer", DeviceCategory.PRINTER),
        "00:17:C8" to Pair("Kyocera Printer", DeviceCategory.PRINTER),
        "00:26:73" to Pair("Ricoh Printer", DeviceCategory.PRINTER),
        "A0:8C:FD" to Pair("HP Printer", DeviceCategory.PRINTER),

        // --- MOBILE DEVICES ---
        "00:1C:B3" to Pair("Apple", DeviceCategory.MOBILE),
        "3C:22:FB" to Pair("Apple", DeviceCategory.MOBILE),
        "A4:83:E7" to Pair("Apple", DeviceCategory.MOBILE),
        "D0:81:7A" to Pair("Apple", DeviceCategory.MOBILE),
        "F0:18:98" to Pair("Apple", DeviceCategory.MOBILE),

        "28:6C:07" to Pair("Xiaomi", DeviceCategory.MOBILE),
        "64:CC:2E" to Pair("Xiaomi", DeviceCategory.MOBILE),
        "78:11:DC" to Pair("Xiaomi", DeviceCategory.IOT),
        "AC:C1:EE" to Pair("Xiaomi", DeviceCategory.MOBILE),

        "00:1A:8A" to Pair("Samsung", DeviceCategory.MOBILE),
        "50:01:BB" to Pair("Samsung", DeviceCategory.MOBILE),
        "8C:F5:A3" to Pair("Samsung", DeviceCategory.MOBILE),

        // --- IOT / SMART HOME ---
        "24:0A:C4" to Pair("Espressif IoT", DeviceCategory.IOT),
        "30:AE:A4" to Pair("Espressif IoT", DeviceCategory.IOT),
        "A4:CF:12" to Pair("Espressif IoT", DeviceCategory.IOT),
        "DC:4F:22" to Pair("Espressif IoT", DeviceCategory.IOT),
        "50:02:91" to Pair("Tuya / Espressif IoT", DeviceCategory.IOT)
    )

    /**
     * Never returns null: every input yields a vendor label and a category. A table hit gives the
     * vendor's stored pair. A miss on a locally administered unicast address gives MOBILE.
     * Anything else gives UNKNOWN, with the prefix added to the label when one could be taken.
     */
    fun lookup(mac: String): Pair<String, DeviceCategory> {
        // Normalizing first lets "aa-bb-cc-dd-ee-ff" and "AABBCCDDEEFF" both become
        // "AA:BB:CC:DD:EE:FF" before the prefix is cut.
        val normalized = normalizeMac(mac)
        // This guard keeps the substring below from throwing on short input. An empty string or a
        // bare "AA:BB" returns the unknown pair with no prefix in the label.
        if (normalized.length < 8) return Pair("Không xác định", DeviceCategory.UNKNOWN)
        
        // For a colon-separated address this is the OUI, e.g. "B8:27:EB:12:34:56" gives
        // "B8:27:EB". Other separators pass through normalizeMac unchanged and produce a prefix
        // that matches no key.
        val prefix = normalized.substring(0, 8)
        // A table match returns at once. A known vendor is therefore never reported as random,
        // even if its first byte has the locally administered bit set.
        ouiMap[prefix]?.let { return it }
        
        // Detect Randomized MAC addresses (Locally Administered Bit = 2 on second hex char)
        val firstByteHex = prefix.substring(0, 2)
        // Non-hex leading characters become 0. Zero has neither bit set, so such input falls
        // through to the unknown result instead of throwing.
        val firstByteInt = firstByteHex.toIntOrNull(16) ?: 0
        // Requires the locally administered bit 0x02 set and the multicast bit 0x01 clear. For
        // example, "DA" = 0xDA = 11011010 has bit 0x02 = 1 and bit 0x01 = 0, so it matches. "03"
        // has bit 0x01 set, so it does not match and ends as unknown.
        if ((firstByteInt and 0x02) != 0 && (firstByteInt and 0x01) == 0) {
            // Such addresses are reported as MOBILE because private per-network addresses are
            // typical of phones. The category is only a guess and can still be overridden by
            // inferCategoryFromSignals.
            return Pair("MAC Ngẫu nhiên (Private/Random)", DeviceCategory.MOBILE)
        }
        
        // The prefix is included in the label so unmatched vendors can still be told apart in the
        // UI.
        return Pair("Không xác định ($prefix)", DeviceCategory.UNKNOWN)
    }

    /**
     * Only two forms are rewritten: dashes become colons, and a 12-character string with no colons
     * is split into pairs. For example, "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF". Everything
     * else is returned uppercased and trimmed, without any validation.
     */
    fun normalizeMac(mac: String): String {
        // Trimming runs after the replace, but before the length check, so surrounding spaces do
        // not stop a bare 12-digit address from being split.
        return mac.uppercase()
            .replace("-", ":")
            .trim()
            .let { if (it.length == 12 && !it.contains(":")) it.chunked(2).joinToString(":") else it }
    }

    /**
     * The checks run in a fixed priority order: gateway, camera, router, printer, PC/server,
     * server/NAS, SNMP switch. The first rule that matches wins, so moving a block changes results
     * for devices that match more than one rule. If no rule fires, vendorCategory from lookup is
     * returned unchanged.
     */
    fun inferCategoryFromSignals(
        vendorCategory: DeviceCategory,
        openPorts: Set<Int>,
        services: List<String>,
        hostname: String,
        isGateway: Boolean
    ): DeviceCategory {
        // Gateway status overrides every port and keyword signal. A camera-vendor MAC that serves
        // as the default gateway is still reported as ROUTER.
        if (isGateway) return DeviceCategory.ROUTER

        // Services and hostname are searched together for keywords
        val signalText = (services.joinToString(" ") + " " + hostname).lowercase()

        // Camera/NVR Ports: 554 (RTSP), 8000 (Hikvision SDK), 37777 (Dahua), 34567
        if (openPorts.contains(554) || openPorts.contains(8000) || openPorts.contains(37777) || openPorts.contains(34567) ||
            signalText.contains("onvif") || signalText.contains("hikvision") || signalText.contains("dahua") ||
            signalText.contains("camera") || signalText.contains("nvr") || signalText.contains("ipcam") || signalText.contains("rtsp")) {
            // Cameras are checked before routers and printers. A host with both 554 and 8291 open
            // is therefore CAMERA_NVR, not ROUTER. Keywords are plain substring tests on the
            // joined, lowercased text, so a hostname like "frontcamera-1" matches.
            return DeviceCategory.CAMERA_NVR
        }

        // Routers / Switch Ports: 8728 (MikroTik API), 8291 (MikroTik Winbox), 179 (BGP)
        if (openPorts.contains(8728) || openPorts.contains(8291) || openPorts.contains(179) ||
            signalText.contains("mikrotik") || signalText.contains("routeros") || 
            signalText.contains("openwrt") || signalText.contains("pfsense") || 
            signalText.contains("draytek") || signalText.contains("gateway")) {
            // The word "gateway" anywhere in the services or hostname is enough here, even when
            // isGateway is false.
            return DeviceCategory.ROUTER
        }

        // Printers: 9100 (Raw socket), 631 (IPP), 515 (LPR)
        if (openPorts.contains(9100) || openPorts.contains(631) || openPorts.contains(515) ||
            signalText.contains("printer") || signalText.contains("ipp") || 
            signalText.contains("epson") || signalText.contains("canon") || signalText.contains("brother")) {
            // Keyword matches are substring tests, so "ipp" or a vendor name appearing inside a
            // longer hostname or service string also counts.
            return DeviceCategory.PRINTER
        }

        // PC: 3389 (RDP), 445 (SMB), 135 (RPC), 139 (NetBIOS)
        if (openPorts.contains(3389) || openPorts.contains(445) || openPorts.contains(135) || openPorts.contains(139)) {
            // Windows-style ports alone mean PC_WORKSTATION, while adding a server-style port
            // upgrades the result. For example, {445} gives PC_WORKSTATION but {445, 8006} gives
            // SERVER_NAS. Without any PC port, 5000 or 8006 is still caught by the next block, but
            // 5001 or 9090 alone are not.
            return if (openPorts.contains(5000) || openPorts.contains(5001) || openPorts.contains(8006) || openPorts.contains(9090)) DeviceCategory.SERVER_NAS else DeviceCategory.PC_WORKSTATION
        }

        // Servers / NAS: databases, Proxmox, NFS and server keywords
        if (openPorts.contains(3306) || openPorts.contains(5432) || openPorts.contains(6379) || openPorts.contains(8006) ||
            openPorts.contains(5000) || openPorts.contains(2049) ||
            signalText.contains("synology") || signalText.contains("proxmox") || signalText.contains("esxi") || 
            signalText.contains("nas") || signalText.contains("server")) {
            // This is reached only when no camera, router, printer or PC port matched. So a host
            // with 3306 and 445 was already decided by the block above.
            return DeviceCategory.SERVER_NAS
        }

        // Switches / Access Point: 161 (SNMP)
        if (openPorts.contains(161) && (openPorts.contains(22) || openPorts.contains(23) || openPorts.contains(80))) {
            // SNMP together with a management port (22, 23 or 80) only fills in a missing vendor
            // category. For example, a known vendor marked PC_WORKSTATION with {161, 22} stays
            // PC_WORKSTATION through the final return.
            if (vendorCategory == DeviceCategory.UNKNOWN) return DeviceCategory.SWITCH_AP
        }

        // This is the fallback when no signal fired. It passes through whatever lookup chose,
        // including MOBILE for random addresses and UNKNOWN.
        return vendorCategory
    }

    /**
     * Returns one entry per table key: the prefix paired with "vendor (labelVi)". The list is
     * sorted by that display string, so entries group by vendor name and then by category label.
     */
    fun allVendors(): List<Pair<String, String>> {
        // sortedBy is stable, so prefixes with identical display strings keep the map's insertion
        // order.
        return ouiMap.map { entry ->
            entry.key to "${entry.value.first} (${entry.value.second.labelVi})"
        }.sortedBy { it.second }
    }
}
