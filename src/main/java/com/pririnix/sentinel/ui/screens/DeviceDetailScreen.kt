/*
 * Renders the detail screen for one device, keyed by its IP. DeviceDetailScreen collects the
 * device list, the backups and the view model's per-tool flows, and keeps every tool form field in
 * state remembered per IP. From those fields it builds a fresh DeviceCredentials value on every
 * recomposition, which it hands to the manage card for saving and to the backup tab. A chip row
 * picks the tab index. Index 6 replaces the list with the web admin view, and every other index
 * fills a LazyColumn with that tool's cards. The private cards below only render the values they
 * are given, and every action goes through the view model or its repo.
 */
package com.pririnix.sentinel.ui.screens

import android.graphics.BitmapFactory
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.pririnix.sentinel.engine.mgmt.SnmpClient
import com.pririnix.sentinel.model.DeviceCategory
import com.pririnix.sentinel.model.DeviceCredentials
import com.pririnix.sentinel.model.NetworkDevice
import com.pririnix.sentinel.model.OnvifProbeResult
import com.pririnix.sentinel.model.SnmpVarBind
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCard
import com.pririnix.sentinel.ui.components.formatTimestamp
import com.pririnix.sentinel.ui.theme.HyperColors
import com.pririnix.sentinel.ui.theme.HyperPalette
import com.pririnix.sentinel.ui.theme.LocalHyperPalette

/**
 * The position of each label is the tab number that the when branches and the index-6 check in
 * DeviceDetailScreen rely on, so reordering or inserting labels must be mirrored there.
 */
private val detailTabs = listOf("Tổng quan", "MikroTik API", "SSH", "Sao lưu & Diff", "SNMP", "Camera ONVIF", "Web Admin")

/**
 * One device: summary and risk, ports and services, trust/label/credentials, then the management
 * tools (MikroTik API, SSH, config backup and diff, SNMP, ONVIF, web admin). The tool forms share
 * one set of fields seeded from the device's saved credentials, and "Lưu thông tin đăng nhập"
 * stores what they hold.
 */
@Composable
fun DeviceDetailScreen(ip: String, model: MainViewModel, onBack: () -> Unit) {
    val palette = LocalHyperPalette.current
    val repo = model.repo
    // Collected as state, so any repository update to the list recomposes the screen and resolves
    // device again.
    val devices = repo.devices.collectAsState()
    val backups = repo.configBackups.collectAsState()
    // Null when the IP is not in the asset list; the summary card, the manage card and the name
    // fallback all handle that case.
    val device = devices.value.firstOrNull { it.ip == ip }
    // Read once per IP. A later save does not reseed the fields below while the same IP stays on
    // screen, because the remember key does not change.
    val saved = remember(ip) { repo.getDeviceCredentials(ip) }

    // These flows come from the view model and carry no IP key here, so each tab shows whatever
    // the last query published.
    val mikrotikBusy = model.mikrotikBusy.collectAsState()
    val mikrotikInfo = model.mikrotikInfo.collectAsState()
    val sshBusy = model.sshBusy.collectAsState()
    val sshOutput = model.sshOutput.collectAsState()
    val diffText = model.configDiffText.collectAsState()
    val snmpStatus = model.snmpStatus.collectAsState()
    val snmpResults = model.snmpResults.collectAsState()
    val onvifBusy = model.onvifBusy.collectAsState()
    val onvifResult = model.onvifResult.collectAsState()

    // Keyed on ip, so opening another device resets the tab and every field to that device's saved
    // values instead of keeping the previous input.
    val tab = remember(ip) { mutableIntStateOf(0) }
    val sshUser = remember(ip) { mutableStateOf(saved.sshUser) }
    // Ports are edited as text and parsed back to Int only when formCreds is built.
    val sshPort = remember(ip) { mutableStateOf(saved.sshPort.toString()) }
    val sshPass = remember(ip) { mutableStateOf(saved.sshPassword) }
    val sshCmd = remember(ip) { mutableStateOf("") }
    val mtUser = remember(ip) { mutableStateOf(saved.mikrotikUser) }
    val mtPort = remember(ip) { mutableStateOf(saved.mikrotikApiPort.toString()) }
    val mtPass = remember(ip) { mutableStateOf(saved.mikrotikPassword) }
    val mtTls = remember(ip) { mutableStateOf(saved.mikrotikUseTls) }
    val blockTargetIp = remember(ip) { mutableStateOf("") }
    val snmpPort = remember(ip) { mutableStateOf(saved.snmpPort.toString()) }
    val snmpCommunity = remember(ip) { mutableStateOf(saved.snmpCommunity) }
    // formCreds carries no OID, so this field starts from the SYSTEM preset root for each device.
    val snmpOid = remember(ip) { mutableStateOf(SnmpClient.MibPreset.SYSTEM.rootOid) }
    val onvifUser = remember(ip) { mutableStateOf(saved.onvifUser) }
    val onvifPort = remember(ip) { mutableStateOf(saved.onvifPort.toString()) }
    val onvifPass = remember(ip) { mutableStateOf(saved.onvifPassword) }
    val webUrl = remember(ip) { mutableStateOf(saved.webAdminUrl) }
    // Not part of formCreds; it starts off for each device and is only read by the web admin tab.
    val allowSelfSigned = remember(ip) { mutableStateOf(false) }
    // Only the backup tab uses this command, and it is not stored with the credentials.
    val exportCmd = remember(ip) { mutableStateOf("/export terse") }

    // Port fields that do not parse keep the saved value.
    val formCreds = DeviceCredentials(
        ip = ip,
        sshPort = sshPort.value.toIntOrNull() ?: saved.sshPort, sshUser = sshUser.value, sshPassword = sshPass.value,
        mikrotikApiPort = mtPort.value.toIntOrNull() ?: saved.mikrotikApiPort, mikrotikUser = mtUser.value,
        mikrotikPassword = mtPass.value, mikrotikUseTls = mtTls.value,
        snmpPort = snmpPort.value.toIntOrNull() ?: saved.snmpPort, snmpCommunity = snmpCommunity.value,
        onvifPort = onvifPort.value.toIntOrNull() ?: saved.onvifPort, onvifUser = onvifUser.value,
        onvifPassword = onvifPass.value, webAdminUrl = webUrl.value.trim()
    )
    // Fallback order is custom label, then hostname, then vendor, and the IP only when the device
    // is missing. For example, a blank label and hostname with vendor "X" gives "X". ifBlank only
    // falls through blank strings, so a device with all three blank shows an empty title.
    val deviceName = device?.let { it.customLabel.ifBlank { it.hostname.ifBlank { it.vendor } } } ?: ip

    // Routes the system back gesture to the same callback as the toolbar arrow.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(palette.background)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Quay lại", tint = palette.textPrimary)
            }
            Column(Modifier.weight(1f)) {
                Text(deviceName, color = palette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(ip, color = HyperColors.HyperBlue, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // horizontalScroll lets the seven chips run past the screen edge instead of being
        // squeezed.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            detailTabs.forEachIndexed { i, label ->
                FilterChip(selected = tab.intValue == i, onClick = { tab.intValue = i }, label = { Text(label) })
            }
        }
        // WebAdminTab is a ColumnScope extension that gives its WebView weight(1f), so it sits
        // directly in this Column rather than inside a lazy list item.
        if (tab.intValue == 6) {
            WebAdminTab(palette, webUrl, allowSelfSigned)
        } else LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Any index not handled by 0–4 or the check for 6 falls to else, the ONVIF tab. With
            // seven labels, the only such index is 5.
            when (tab.intValue) {
                0 -> {
                    item { DeviceSummaryCard(device, ip, palette) }
                    if (device != null) {
                        item { RiskReasonsItem(device, palette) }
                        // One card per open-port finding. No key is given, so items are identified
                        // by position.
                        items(device.openPorts) { finding -> HyperCard(padding = 14.dp) { PortFindingContent(finding, palette) } }
                        if (device.discoveredServices.isNotEmpty()) item { DiscoveredServicesItem(palette, device) }
                    }
                    // Added even when device is null, so credentials can still be saved for an IP
                    // that is not in the asset list.
                    item { DeviceManageCard(model, ip, device, palette, formCreds, webUrl) }
                }
                1 -> {
                    deviceMikroTikCardItem(palette, mtPort, mtTls, mtUser, mtPass, model, ip, mikrotikBusy)
                    // When the last MikroTik result has an error, only the error card is shown, in
                    // place of the summary, interface and detail cards.
                    mikrotikInfo.value?.let { info ->
                        if (info.error != null) {
                            deviceMikroTikErrorCardItem(info, palette)
                        } else {
                            item { DeviceMikroTikSummaryItem(info, palette, ip) }
                            item { DeviceMikroTikInterfacesItem(info, palette) }
                            item { MikroTikTabCardContent(palette, info) }
                        }
                    }
                    // The block form is always added after any result cards, and it shares the
                    // port, user, password and TLS fields with the query form.
                    deviceMikroTikBlockCardItem(model, ip, mtPort, mtUser, mtPass, mtTls, blockTargetIp, mikrotikBusy)
                }
                2 -> {
                    // sshTabCardItem returns a function, which is applied at once to this item's
                    // scope.
                    item { sshTabCardItem(palette, sshPass, model, ip, sshPort, sshUser, sshCmd, sshBusy)(this) }
                    // The output surface appears only while the SSH output holds non-blank text.
                    if (sshOutput.value.isNotBlank()) item { sshTabOutputSurface(sshOutput)(this) }
                }
                3 -> {
                    // Only this device's backups, newest first, so the diff compares two of its own.
                    val deviceBackups = backups.value.filter { it.deviceIp == ip }
                    item {
                        // Receives formCreds, the values currently typed into the tool tabs,
                        // rather than the saved credentials.
                        with(DeviceBackupDiffItem(palette, exportCmd, model, ip, deviceName, formCreds, deviceBackups, sshBusy)) { Content() }
                    }
                    // A second DeviceBackupDiffItem overload that takes only the diff text, shown
                    // while that text is non-blank.
                    if (diffText.value.isNotBlank()) item { DeviceBackupDiffItem(diffText) }
                    // Keyed by backup id, so cards keep their identity when backups are added or
                    // removed.
                    items(deviceBackups, key = { it.id }) { bk -> HyperCard(padding = 14.dp) { DeviceBackupRecordCard(bk, palette, model) } }
                }
                4 -> {
                    // The OID field starts at the SYSTEM preset and is edited here along with the
                    // port and community.
                    item { SnmpTabItem(palette, model, ip, snmpPort, snmpCommunity, snmpOid, snmpStatus) }
                    // The results card appears only after a walk has returned at least one
                    // varbind.
                    if (snmpResults.value.isNotEmpty()) item { SnmpResultsCard(snmpResults.value, palette) }
                }
                else -> {
                    // The ONVIF form; the probe result card below appears only once the view model
                    // holds a result.
                    item { OnvifCameraTabItem(palette, onvifPass, model, ip, onvifPort, onvifUser, onvifBusy) }
                    onvifResult.value?.let { result -> item { OnvifResultCard(result, palette) } }
                }
            }
        }
    }
}

@Composable
internal fun RowScope.MikroTikButtonLabel(busyState: State<Boolean>) {
    Text(if (busyState.value) "Đang truy vấn API..." else "Truy vấn Router", fontWeight = FontWeight.Bold)
}

@Composable
private fun DeviceSummaryCard(device: NetworkDevice?, ip: String, palette: HyperPalette) {
    HyperCard(padding = 14.dp) {
        if (device == null) {
            Text("Thiết bị $ip chưa có trong danh sách tài sản LAN.", color = palette.textSecondary, fontSize = 12.sp)
        } else {
            // Blank string fields print "-". RTT shows "-" for any negative value, so rttMs -1
            // gives "-" and rttMs 0 gives "0 ms".
            listOf(
                "MAC" to device.mac.ifBlank { "-" },
                "Hãng" to device.vendor,
                "Loại" to device.category.labelVi,
                "Hostname" to device.hostname.ifBlank { "-" },
                "Hệ điều hành" to device.osHint.ifBlank { "-" },
                "RTT" to if (device.rttMs >= 0) "${device.rttMs} ms" else "-",
                "Trạng thái" to if (device.isOnline) "Online" else "Offline",
                "Lần đầu thấy" to formatTimestamp(device.firstSeenEpochMs),
                "Lần cuối thấy" to formatTimestamp(device.lastSeenEpochMs)
            ).forEach { (label, value) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = palette.textSecondary, fontSize = 12.sp)
                    Text(value, color = palette.textPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}

/** Trust, label and category of the device, and saving the credentials the tool tabs hold. */
@Composable
private fun DeviceManageCard(
    model: MainViewModel, ip: String, device: NetworkDevice?, palette: HyperPalette,
    formCreds: DeviceCredentials, webUrl: MutableState<String>
) {
    // Seeded from the device once per IP, so later repository changes to the label do not refresh
    // this field. With no device, the label starts empty and the category starts at UNKNOWN.
    val label = remember(ip) { mutableStateOf(device?.customLabel.orEmpty()) }
    val category = remember(ip) { mutableStateOf(device?.category ?: DeviceCategory.UNKNOWN) }
    HyperCard(padding = 14.dp) {
        Text("Quản lý thiết bị", color = palette.textPrimary, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Thiết bị tin cậy (đã cấp phép)", color = palette.textSecondary, fontSize = 12.5.sp)
            // Reads trust straight from the device, so the switch moves only after the repository
            // publishes the updated list. With a null device, it shows off.
            Switch(checked = device?.isTrusted == true, onCheckedChange = { model.repo.setDeviceTrusted(ip, it) })
        }
        OutlinedTextField(label.value, { label.value = it }, Modifier.fillMaxWidth(), label = { Text("Nhãn") }, singleLine = true)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DeviceCategory.entries.forEach { c ->
                FilterChip(selected = category.value == c, onClick = { category.value = c }, label = { Text(c.labelVi, fontSize = 11.sp) })
            }
        }
        // Label and category are written together, and only when this button is pressed; choosing
        // a chip alone saves nothing.
        Button(onClick = { model.repo.setDeviceLabel(ip, label.value, category.value) }, shape = RoundedCornerShape(14.dp)) {
            Text("Lưu nhãn & loại")
        }
        Spacer(Modifier.height(8.dp))
        // Edits the same webUrl state that the web admin tab uses, so a URL typed in either place
        // shows in both and goes into formCreds trimmed.
        OutlinedTextField(webUrl.value, { webUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("Web Admin URL") }, singleLine = true)
        Text(
            "Tài khoản SSH / MikroTik / SNMP / ONVIF lấy từ các tab công cụ.",
            color = palette.textMuted, fontSize = 11.sp
        )
        // Saves formCreds as built at the last recomposition, so it holds every tool tab's current
        // fields, and any unparsable port keeps its saved number.
        Button(
            onClick = {
                model.repo.saveDeviceCredentials(formCreds)
                model.postToast("Đã lưu thông tin đăng nhập của $ip vào Vault")
            },
            shape = RoundedCornerShape(14.dp)
        ) { Text("Lưu thông tin đăng nhập") }
    }
}

@Composable
private fun SnmpResultsCard(results: List<SnmpVarBind>, palette: HyperPalette) {
    HyperCard(padding = 14.dp) {
        // The title counts every varbind returned by the walk.
        Text("Kết quả Walk (${results.size})", color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        results.forEach { vb ->
            Text(
                "${vb.name.ifBlank { vb.oid }} = ${vb.value} [${vb.type}]",
                color = palette.textSecondary, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace
            )
        }
    }
}

@Composable
private fun OnvifResultCard(result: OnvifProbeResult, palette: HyperPalette) {
    HyperCard(padding = 14.dp) {
        Text("Camera ${result.ip}:${result.port}", color = palette.textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
        // The error line does not stop the rest of the card; any fields the probe did fill are
        // still shown.
        result.error?.let { Text("Lỗi: $it", color = HyperColors.HyperCrimson, fontSize = 12.sp) }
        // The device line needs a manufacturer or a model, but firmware and serial are printed
        // even when blank.
        if (result.manufacturer.isNotBlank() || result.model.isNotBlank()) {
            Text(
                "${result.manufacturer} ${result.model} • FW ${result.firmware} • SN ${result.serialNumber}",
                color = HyperColors.HyperBlue, fontSize = 12.sp
            )
        }
        if (result.xAddr.isNotBlank()) Text("ONVIF: ${result.xAddr}", color = palette.textSecondary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        if (result.rtspStatus.isNotBlank()) Text("RTSP: ${result.rtspStatus}", color = palette.textSecondary, fontSize = 11.5.sp)
        result.rtspCandidates.forEach { Text("• $it", color = palette.textMuted, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace) }
        result.securityFindings.forEach { Text("⚠ $it", color = HyperColors.HyperAmber, fontSize = 11.5.sp) }
        // decodeByteArray returns null for bytes it cannot decode, and in that case no image or
        // spacer is added.
        result.snapshotBytes?.let { bytes ->
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { bmp ->
                Spacer(Modifier.height(6.dp))
                Image(bmp.asImageBitmap(), contentDescription = "Snapshot", modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** The device's web admin page; LAN self-signed certificates load only when allowed here. */
@Composable
private fun ColumnScope.WebAdminTab(palette: HyperPalette, webUrl: MutableState<String>, allowSelfSigned: MutableState<Boolean>) {
    // Unkeyed, so it takes the field's value at first composition. After that, typing in the field
    // does not reload the page until Mở is pressed.
    val loadedUrl = remember { mutableStateOf(webUrl.value) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(webUrl.value, { webUrl.value = it }, Modifier.weight(1f), label = { Text("URL") }, singleLine = true)
            // The trimmed URL is what gets loaded, although the field keeps whatever was typed.
            Button(onClick = { loadedUrl.value = webUrl.value.trim() }, shape = RoundedCornerShape(14.dp)) { Text("Mở") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = allowSelfSigned.value, onCheckedChange = { allowSelfSigned.value = it })
            Text("  Cho phép chứng chỉ tự ký trong LAN", color = palette.textSecondary, fontSize = 12.sp)
        }
    }
    // The factory runs once per WebView and hands the client the allowSelfSigned State object
    // rather than its current value. Because update reads loadedUrl, a change to that state
    // triggers loadUrl with the new address.
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                webViewClient = WebAdminSslErrorClient(allowSelfSigned)
                settings.javaScriptEnabled = true
            }
        },
        update = { it.loadUrl(loadedUrl.value) },
        modifier = Modifier.weight(1f).fillMaxWidth()
    )
}
