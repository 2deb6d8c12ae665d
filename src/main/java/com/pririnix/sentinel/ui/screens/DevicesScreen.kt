/*
 * Renders the devices tab as three sub-tabs chosen by a segmented control: LAN assets with a
 * filter and scan progress, routers and company sites with MikroTik REST and connector snapshots,
 * and the Wi-Fi spectrum. DevicesScreen collects the repository and view model flows, keeps form
 * visibility and site drafts in remembered state, and fills one LazyColumn with the cards for the
 * chosen sub-tab. The add forms for sites, manual hosts and routers hand their input to the view
 * model. DeviceFilter.matches decides which devices both the list and the chip counts include.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Radar
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.RouterConnectorType
import com.pririnix.sentinel.model.RouterProfile
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperBadge
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.HyperSectionTitle
import com.pririnix.sentinel.ui.components.HyperSegmentedTabs
import com.pririnix.sentinel.ui.components.riskColor
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.LocalHyperPalette

/**
 * Devices tab: LAN assets, routers & company sites, Wi-Fi spectrum (the three parts the header
 * subtitle names).
 */
@Composable
fun DevicesScreen(model: MainViewModel, onSelectDevice: (String) -> Unit) {
    val palette = LocalHyperPalette.current
    val repo = model.repo
    // Each flow is collected as state, so a repository or view model update recomposes only what
    // reads it.
    val devices = repo.devices.collectAsState()
    val localNet = repo.localNetwork.collectAsState()
    val wifiScan = repo.wifiScan.collectAsState()
    val roaming = repo.roamingHistory.collectAsState()
    val sites = repo.sites.collectAsState()
    val activeSiteId = repo.activeSiteId.collectAsState()
    val routers = repo.routers.collectAsState()
    val isScanning = model.isScanningLan.collectAsState()
    val scanProgress = model.scanProgress.collectAsState()
    val scanStatus = model.scanStatus.collectAsState()
    val wifiScanning = model.wifiScanning.collectAsState()
    val mtRestBusy = model.mtRestBusy.collectAsState()
    val mtRest = model.mtRestSnapshot.collectAsState()
    val connector = model.connectorSnapshot.collectAsState()

    // Remembered without keys, so the sub-tab, filter and open forms survive recomposition but
    // reset when the screen leaves composition.
    val subTab = remember { mutableIntStateOf(0) }
    val selectedFilter = remember { mutableStateOf(DeviceFilter.ALL) }
    val showAddSite = remember { mutableStateOf(false) }
    val showAddRouter = remember { mutableStateOf(false) }
    val showAddDevice = remember { mutableStateOf(false) }
    // Site drafts are held here rather than inside AddSiteCard, so they survive the card being
    // hidden and shown again. The router and manual-host drafts live inside their cards and are
    // lost when those cards close.
    val siteName = remember { mutableStateOf("") }
    val siteNotes = remember { mutableStateOf("") }

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            HyperSegmentedTabs(
                items = listOf("Tài sản LAN", "MikroTik REST", "Phổ Wi-Fi"),
                selected = subTab.intValue,
                onSelect = { subTab.intValue = it }
            )
        }
        // The bottom padding keeps the last card clear of the floating bottom bar.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 110.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when (subTab.intValue) {
                0 -> {
                    // Refiltered on every recomposition from the current filter, while the chip
                    // counts are computed separately over the full list.
                    val filtered = devices.value.filter { selectedFilter.value.matches(it) }
                    item { LanAssetsFilterChips(selectedFilter, devices)(this) }
                    // The title counts all devices, not just the filtered ones.
                    item { HyperSectionTitle("Tài sản LAN (${devices.value.size})", "+ Thêm IP WAN/VLAN") { showAddDevice.value = true } }
                    if (showAddDevice.value) {
                        item { AddDeviceCard(model, onClose = { showAddDevice.value = false }) }
                    }
                    // The progress item is present only while a LAN scan is running.
                    if (isScanning.value) {
                        item { LanAssetsScanItem(palette, scanProgress, scanStatus)(this) }
                    }
                    // An empty filter result, including an empty asset list, shows
                    // LanAssetsCardItem in place of rows.
                    if (filtered.isEmpty()) {
                        item { with(LanAssetsCardItem(palette, model)) { invoke() } }
                    } else {
                        // Keyed by uniqueKey, so rows keep their state when the list is reordered
                        // or refiltered. LazyColumn requires these keys to be unique within the
                        // list.
                        items(filtered.size, key = { filtered[it].uniqueKey }) { index ->
                            with(DeviceItemContent(filtered, onSelectDevice)) { invoke(index) }
                        }
                    }
                }
                1 -> {
                    item { RoutersAndSitesHyperCardItem(palette) }
                    // The header item owns the toggle that opens the add-site form below.
                    item { with(SitesHeaderItem(sites, showAddSite)) { invoke() } }
                    if (showAddSite.value) {
                        item { AddSiteCard(model, localNet, siteName, siteNotes, showAddSite) }
                    }
                    // The chip row reads activeSiteId, the same value new routers are assigned to.
                    item { RoutersAndSitesChipRow(sites, model, activeSiteId) }
                    item { RoutersAndSitesAddRouterHeader(showAddRouter) }
                    if (showAddRouter.value) {
                        // The router gets the active site id as read when this card composes.
                        item { AddRouterCard(model, activeSiteId.value, onClose = { showAddRouter.value = false }) }
                    }
                    // The empty-router card receives showAddRouter, so it can open the same form
                    // as the header.
                    if (routers.value.isEmpty()) {
                        item { RouterCardItem(palette, showAddRouter) }
                    } else {
                        // Keyed by router id. Both the key lambda and the content index into
                        // routers.value, so they read the same current list.
                        items(routers.value.size, key = { routers.value[it].id }) { index ->
                            with(RoutersAndSitesItemContent(routers.value, model, palette, onSelectDevice, mtRestBusy)) { invoke(index) }
                        }
                    }
                    // The MikroTik REST and connector cards appear only once the view model holds
                    // a snapshot.
                    mtRest.value?.let { snap -> item { MikroTikCardItem(snap, palette) } }
                    connector.value?.let { snap -> item { ConnectorCardItem(snap, palette) } }
                }
                else -> {
                    item { WifiSpectrumTabItem(model, palette, localNet, wifiScanning, wifiScan) }
                    // The access point card needs at least one AP from the last scan, while the
                    // congestion and roaming cards are always shown.
                    if (wifiScan.value.accessPoints.isNotEmpty()) {
                        item { WifiAccessPointsCard(wifiScan.value.accessPoints) }
                    }
                    item { WifiCongestionItem(palette, wifiScan) }
                    item { WifiRoamingItem(palette, roaming) }
                }
            }
        }
    }
}

/** Saving the current network as a company site: its name and notes; the network fields come from the snapshot. */
@Composable
private fun AddSiteCard(
    model: MainViewModel, localNet: State<LocalNetworkSnapshot>, siteName: MutableState<String>,
    siteNotes: MutableState<String>, showAddSite: MutableState<Boolean>
) {
    val palette = LocalHyperPalette.current
    HyperCard(padding = 14.dp) {
        Text("Lưu mạng hiện tại thành hồ sơ công ty", color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Blank snapshot values print as "-" so the line keeps its shape.
        Text(
            "SSID ${localNet.value.wifiSsid.ifBlank { "-" }} • Gateway ${localNet.value.gatewayIp.ifBlank { "-" }} • ${localNet.value.subnetCidr.ifBlank { "-" }}",
            color = palette.textSecondary, fontSize = 12.sp
        )
        OutlinedTextField(siteName.value, { siteName.value = it }, Modifier.fillMaxWidth(), label = { Text("Tên công ty / chi nhánh") }, singleLine = true)
        OutlinedTextField(siteNotes.value, { siteNotes.value = it }, Modifier.fillMaxWidth(), label = { Text("Ghi chú") })
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // Cancel only hides the card, so siteName and siteNotes keep their text for the next
            // open.
            TextButton(onClick = { showAddSite.value = false }) { Text("Hủy") }
            // RoutersAndSitesSaveButton returns a composable function, which is called here at
            // once.
            RoutersAndSitesSaveButton(model, localNet, siteName, siteNotes, showAddSite)()
        }
    }
}

/** Adding a WAN/VLAN host by hand: its IP or host name and a label; the category is set on the detail screen. */
@Composable
private fun AddDeviceCard(model: MainViewModel, onClose: () -> Unit) {
    val palette = LocalHyperPalette.current
    val host = remember { mutableStateOf("") }
    val label = remember { mutableStateOf("") }
    HyperCard(padding = 14.dp) {
        Text("Thêm IP WAN/VLAN", color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(host.value, { host.value = it }, Modifier.fillMaxWidth(), label = { Text("IP / Host") }, singleLine = true)
        OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text("Nhãn thiết bị") }, singleLine = true)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose) { Text("Hủy") }
            // A blank or whitespace-only host does nothing and leaves the card open. Otherwise the
            // host and label are trimmed, the device is added, and the card closes.
            Button(onClick = {
                if (host.value.isNotBlank()) {
                    model.addManualDevice(host.value.trim(), label.value.trim(), DeviceCategory.UNKNOWN)
                    onClose()
                }
            }) { Text("Thêm thiết bị") }
        }
    }
}

/** Which devices each LAN filter chip keeps. */
internal fun DeviceFilter.matches(device: NetworkDevice): Boolean = when (this) {
    // The when has no else, so every DeviceFilter value needs a branch. ROGUE checks only trust
    // and cuts across categories, so an untrusted camera matches both ROGUE and CAMERA.
    DeviceFilter.ALL -> true
    DeviceFilter.ROGUE -> !device.isTrusted
    // Each category named in these branches appears in exactly one category filter. A category
    // named nowhere matches only ALL, plus ROGUE when it is untrusted.
    DeviceFilter.ROUTER -> device.category == DeviceCategory.ROUTER || device.category == DeviceCategory.MODEM
    DeviceFilter.CAMERA -> device.category == DeviceCategory.CAMERA_NVR
    DeviceFilter.PC_SERVER -> device.category == DeviceCategory.PC_WORKSTATION || device.category == DeviceCategory.SERVER_NAS
    DeviceFilter.SWITCH -> device.category == DeviceCategory.SWITCH_AP
    // Builds a new set on each call and tests membership by enum equality.
    DeviceFilter.OTHER -> device.category in setOf(DeviceCategory.PRINTER, DeviceCategory.MOBILE, DeviceCategory.IOT, DeviceCategory.UNKNOWN)
}

@Composable
internal fun LanAssetsChipLabel(filter: DeviceFilter, devices: State<List<NetworkDevice>>) {
    // Counts over the full device list, so each number ignores the selected filter. Each chip
    // scans the whole list once per recomposition.
    Text("${filter.label} (${devices.value.count { filter.matches(it) }})", fontSize = 12.sp)
}

@Composable
internal fun RowScope.scanButtonLabel() {
    // The icon has no content description because the text beside it carries the meaning.
    Icon(Icons.Rounded.Radar, null)
    Spacer(Modifier.width(6.dp))
    Text("Quét toàn bộ LAN", fontWeight = FontWeight.Bold)
}

/** One row of the LAN asset list; a tap opens the device's detail. */
@Composable
internal fun DeviceListCard(device: NetworkDevice, onClick: () -> Unit) {
    val palette = LocalHyperPalette.current
    HyperCard(padding = 14.dp, onClick = onClick) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The same label, hostname and vendor fallback as the detail screen, without the
                // IP step since a device is always given.
                Text(
                    device.customLabel.ifBlank { device.hostname.ifBlank { device.vendor } },
                    color = palette.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold
                )
                Text(device.ip, color = HyperColors.HyperBlue, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                Text(
                    "${device.category.labelVi} • ${device.vendor}${if (device.mac.isNotBlank()) " • ${device.mac}" else ""}",
                    color = palette.textSecondary, fontSize = 11.sp
                )
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                HyperBadge(device.riskLevel.labelVi, device.riskLevel.riskColor())
                HyperBadge(
                    if (device.isTrusted) "Tin cậy" else "Chưa cấp phép",
                    if (device.isTrusted) HyperColors.HyperEmerald else HyperColors.HyperAmber
                )
                // Only the offline state gets a badge; online devices show none.
                if (!device.isOnline) HyperBadge("Offline", palette.textMuted)
            }
        }
        if (device.openPorts.isNotEmpty()) {
            Text(
                "Cổng mở: ${device.openPorts.joinToString(", ") { it.port.toString() }}",
                color = palette.textMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace
            )
        }
    }
}

/** The access points of the last Wi-Fi scan, strongest first. */
@Composable
private fun WifiAccessPointsCard(aps: List<com.pririnix.sentinel.model.WifiApRecord>) {
    val palette = LocalHyperPalette.current
    HyperCard(padding = 14.dp) {
        Text("Điểm truy cập Wi-Fi (${aps.size})", color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        // sortedByDescending sorts a new list with the highest RSSI first, so an AP at -40 dBm is
        // listed before one at -70 dBm.
        aps.sortedByDescending { it.rssiDbm }.forEach { ap ->
            Text(
                "${if (ap.isCurrentAp) "● " else ""}${ap.ssid.ifBlank { "(ẩn)" }} • ${ap.bssid} • CH ${ap.channel} (${ap.band}) • ${ap.rssiDbm}dBm • ${ap.securitySummary}",
                color = if (ap.isInsecure) HyperColors.HyperCrimson else palette.textSecondary,
                fontSize = 10.5.sp, fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * The add-router form: the fields of [RouterProfile]. The view model validates the profile
 * (SecurityConfigValidator) and stores it in the vault; the form closes only when it was saved.
 */
@Composable
private fun AddRouterCard(model: MainViewModel, activeSiteId: String, onClose: () -> Unit) {
    val palette = LocalHyperPalette.current
    val name = remember { mutableStateOf("") }
    val vendor = remember { mutableStateOf("MikroTik") }
    // The default type and the port text of 443 are set independently, so picking another
    // connector type does not change the port.
    val type = remember { mutableStateOf(RouterConnectorType.MIKROTIK_REST_HTTPS) }
    val urlOrHost = remember { mutableStateOf("") }
    val port = remember { mutableStateOf("443") }
    val mac = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("admin") }
    // The password is masked only on screen; the value is kept as typed.
    val pass = remember { mutableStateOf("") }
    val allowSelfSigned = remember { mutableStateOf(false) }
    val notes = remember { mutableStateOf("") }
    HyperCard(padding = 14.dp) {
        Text("Thêm Router", color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("Tên Router") }, singleLine = true)
        OutlinedTextField(vendor.value, { vendor.value = it }, Modifier.fillMaxWidth(), label = { Text("Hãng") }, singleLine = true)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            RouterConnectorType.entries.forEach { t ->
                FilterChip(selected = type.value == t, onClick = { type.value = t }, label = { Text(t.labelVi, fontSize = 11.sp) })
            }
        }
        OutlinedTextField(urlOrHost.value, { urlOrHost.value = it }, Modifier.fillMaxWidth(), label = { Text("URL HTTPS / IP Router") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(port.value, { port.value = it }, Modifier.width(90.dp), label = { Text("Cổng") }, singleLine = true)
            OutlinedTextField(mac.value, { mac.value = it }, Modifier.weight(1f), label = { Text("MAC") }, singleLine = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            OutlinedTextField(user.value, { user.value = it }, Modifier.weight(1f), label = { Text("Username") }, singleLine = true)
            OutlinedTextField(
                pass.value, { pass.value = it }, Modifier.weight(1f), label = { Text("Password") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(allowSelfSigned.value, { allowSelfSigned.value = it })
            Text("Cho phép chứng chỉ tự ký trong LAN", color = palette.textSecondary, fontSize = 12.sp)
        }
        OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth(), label = { Text("Ghi chú") })
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onClose) { Text("Hủy") }
            // A port that does not parse becomes -1 and is passed on for the view model to
            // validate, and id is passed empty. Username and password are not trimmed, unlike the
            // other fields. When saveRouterProfile returns false, the card stays open with every
            // field kept.
            Button(onClick = {
                val saved = model.saveRouterProfile(
                    RouterProfile(
                        id = "", name = name.value.trim(), vendor = vendor.value.trim(), connectorType = type.value,
                        urlOrHost = urlOrHost.value.trim(), port = port.value.trim().toIntOrNull() ?: -1,
                        mac = mac.value.trim(), username = user.value, password = pass.value,
                        allowSelfSignedLan = allowSelfSigned.value, siteId = activeSiteId, notes = notes.value.trim()
                    )
                )
                if (saved) onClose()
            }) { Text("Lưu Router") }
        }
    }
}
