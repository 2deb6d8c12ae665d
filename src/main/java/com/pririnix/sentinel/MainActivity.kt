/*
 * Hosts the app's single activity and its Compose root. The activity watches repository flows for
 * screen protection and theme, and keeps the UI behind a biometric prompt when the lock was on at
 * start. It then passes the view model and its prompt function to NetSentinelRoot. The root
 * collects repository state, asks for runtime permissions once, routes toast messages to a
 * snackbar, and shows either a device-detail screen or a tabbed scaffold. Private helpers turn
 * screen callbacks into platform intents for VPN consent, file sharing and APK installs, using
 * FileProvider URIs under the "<package>.fileprovider" authority, and report failures as toasts.
 */
package com.pririnix.sentinel

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.pririnix.sentinel.ui.MainViewModel
import com.pririnix.sentinel.ui.components.HyperCapsuleBottomBar
import com.pririnix.sentinel.ui.components.HyperIslandHeader
import com.pririnix.sentinel.ui.components.HyperSegmentedTabs
import com.pririnix.sentinel.ui.components.MainNavTab
import com.pririnix.sentinel.ui.screens.AiAdvisorScreen
import com.pririnix.sentinel.ui.screens.DashboardScreen
import com.pririnix.sentinel.ui.screens.DeviceDetailScreen
import com.pririnix.sentinel.ui.screens.DevicesScreen
import com.pririnix.sentinel.ui.screens.PacketDpiScreen
import com.pririnix.sentinel.ui.screens.ToolboxScreen
import com.pririnix.sentinel.ui.screens.WanSecurityScreen
import com.pririnix.sentinel.ui.theme.LocalHyperPalette
import com.pririnix.sentinel.ui.theme.NetSentinelTheme
import java.io.File
import kotlinx.coroutines.launch

/**
 * The app's one activity: it owns the view model, keeps FLAG_SECURE in step with the vault setting,
 * shows [NetSentinelRoot] in the chosen theme and answers biometric requests with the platform's
 * BiometricPrompt. With the biometric lock on, the content stays hidden until the user
 * authenticates.
 */
class MainActivity : ComponentActivity() {
    /**
     * Obtained through viewModels(), so it is scoped to the activity and outlives configuration
     * changes; its repo supplies every flow read in this file.
     */
    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repo = vm.repo
        // Collected in lifecycleScope, so the collection runs until the activity is destroyed.
        // Each emitted value adds or clears FLAG_SECURE, which keeps the window out of screenshots
        // and the recents preview while it is set.
        lifecycleScope.launch {
            repo.flagSecureEnabled.collect { on ->
                if (on) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
        setContent {
            // Read as Compose state, so toggling the theme in the header recomposes the whole tree
            // under the new palette.
            val dark by repo.darkTheme.collectAsState()
            // Locked only when the lock was on as the activity started; turning the lock on later
            // takes effect at the next start.
            var locked by rememberSaveable { mutableStateOf(repo.biometricLockEnabled.value) }
            NetSentinelTheme(dark = dark) {
                if (locked) {
                    // Only the success callback clears locked. On an error or cancel it stays
                    // true, and the lock screen's button can open the prompt again. Because locked
                    // is rememberSaveable, an unlock survives rotation.
                    BiometricLockScreen { onRequestBiometric("Mở khóa NetSentinel OS") { locked = false } }
                } else {
                    // Passing the method reference lets child screens reuse the same prompt to
                    // guard their own sensitive actions.
                    NetSentinelRoot(vm, ::onRequestBiometric)
                }
            }
        }
    }

    /** Runs [onSuccess] once the platform prompt reports a successful biometric or device-credential check. */
    fun onRequestBiometric(subtitle: String, onSuccess: () -> Unit) {
        // BiometricPrompt needs API 28. Below that, the request ends with a toast and onSuccess is
        // not called, so the caller stays in its current state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            vm.postToast("Thiết bị cần Android 9 trở lên để xác thực sinh trắc học")
            return
        }
        val builder = BiometricPrompt.Builder(this)
            .setTitle("NetSentinel OS")
            .setSubtitle(subtitle)
        // On API 30 and later, DEVICE_CREDENTIAL lets the device PIN or pattern serve as a
        // fallback, and the platform rejects a negative button in that mode. On API 28 and 29 a
        // negative button is required, so a cancel button with an empty handler is set instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
        } else {
            builder.setNegativeButton("Hủy", mainExecutor) { _, _ -> }
        }
        // The CancellationSignal is not kept, so code cannot dismiss the prompt. Callbacks run on
        // the main executor, so onSuccess can write Compose state directly.
        builder.build().authenticate(
            CancellationSignal(),
            mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                    onSuccess()
                }

                // The user cancelling the prompt is also reported here as an error, so a cancel
                // shows a failure toast. A single non-matching attempt goes to
                // onAuthenticationFailed, which is not overridden, so the prompt stays open for
                // another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    vm.postToast("Xác thực không thành công: $errString")
                }
            }
        )
    }
}

/** Shown instead of the app while the biometric lock is closed; the prompt opens at once. */
@Composable
private fun BiometricLockScreen(onUnlock: () -> Unit) {
    val palette = LocalHyperPalette.current
    // Keyed on Unit, so the prompt opens once each time the lock screen enters composition. After
    // a cancel or error, the button reopens it.
    LaunchedEffect(Unit) { onUnlock() }
    Column(
        modifier = Modifier.fillMaxSize().background(palette.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Rounded.Fingerprint, contentDescription = null, tint = palette.textPrimary, modifier = Modifier.size(56.dp))
        Text("NetSentinel OS đang khóa", color = palette.textPrimary, fontSize = 18.sp)
        Button(onClick = onUnlock, modifier = Modifier.padding(top = 16.dp)) { Text("Mở khóa") }
    }
}

/**
 * tab and selectedDevice use plain remember, so unlike the activity's lock flag they reset to the
 * dashboard and no device after rotation. Each repository flow is collected into state, so the
 * header, badges and speeds recompose when it changes.
 */
@Composable
fun NetSentinelRoot(model: MainViewModel, onRequestBiometric: (String, () -> Unit) -> Unit) {
    val context = LocalContext.current
    val palette = LocalHyperPalette.current
    val snackbarHostState = remember { SnackbarHostState() }

    val vpnRunning by model.repo.vpnRunning.collectAsState()
    val collectorRunning by model.repo.collectorRunning.collectAsState()
    val darkTheme by model.repo.darkTheme.collectAsState()
    val trafficHistory by model.repo.trafficHistory.collectAsState()
    val alerts by model.repo.alerts.collectAsState()
    val toastMsg by model.toastMessage.collectAsState()

    var tab by remember { mutableStateOf(MainNavTab.DASHBOARD) }
    var selectedDevice by remember { mutableStateOf<String?>(null) }

    // Receives the result of the VPN consent dialog opened by toggleVpnWithConsent. Only RESULT_OK
    // starts the service; a denial or Back posts the explanatory toast instead.
    val vpnPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            model.startVpnService()
            model.postToast("Đã kích hoạt DPI Firewall Shield!")
        } else {
            model.postToast("Bạn cần cấp quyền VPN cục bộ để kiểm tra gói tin DPI")
        }
    }

    // Ignores which permissions were granted and always refreshes network/WAN data and scans
    // Wi-Fi. Those calls therefore run with or without location access.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        model.refreshNetworkAndWan()
        model.scanWifiSpectrum()
    }

    // Runs once when the root first composes. Location permissions are always requested, and API
    // 33 adds the notification and nearby-Wi-Fi permissions that only exist from that level.
    // runCatching swallows any exception from launch, in which case the refresh callback never
    // runs.
    LaunchedEffect(Unit) {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
            perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
        }
        runCatching {
            permLauncher.launch(perms.toTypedArray())
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, and consumeToast is called only after
    // that. If a different message arrives while one is showing, the key change cancels this
    // effect and restarts it with the new text.
    LaunchedEffect(toastMsg) {
        toastMsg?.let {
            snackbarHostState.showSnackbar(it)
            model.consumeToast()
        }
    }

    // The detail screen replaces the whole scaffold, so header and bottom bar are hidden; the
    // snackbar is shown over it. tab and selectedDevice are remembered before this return, so Back
    // restores the tab the user came from.
    if (selectedDevice != null) {
        // The !! holds because this branch is entered only when selectedDevice is non-null.
        Box(Modifier.fillMaxSize()) {
            DeviceDetailScreen(
                ip = selectedDevice!!,
                model = model,
                onBack = { selectedDevice = null }
            )
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
        }
        // The early return drops the scaffold from composition. onBack setting selectedDevice to
        // null brings it back on the next recomposition.
        return
    }

    // The newest traffic sample feeds the header speeds; with an empty history this is null and
    // both speeds show 0.
    val lastSample = trafficHistory.lastOrNull()

    Scaffold(
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) },
        containerColor = palette.background
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.background)
                .padding(top = innerPadding.calculateTopPadding())
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Both when expressions are used as values, so they must cover every MainNavTab
                // entry. Adding a tab will not compile until a title and subtitle are added here.
                HyperIslandHeader(
                    title = when (tab) {
                        MainNavTab.DASHBOARD -> "NetSentinel OS"
                        MainNavTab.DEVICES -> "LAN • Router • Wi-Fi"
                        MainNavTab.PACKETS -> "Gói tin DPI & IDS"
                        MainNavTab.AI_SOC -> "AI SOC & Bảo mật"
                        MainNavTab.WAN_TOOLS -> "WAN & Công cụ IT"
                    },
                    subtitle = when (tab) {
                        MainNavTab.DASHBOARD -> "Trung tâm Kiểm soát Mạng Doanh nghiệp"
                        MainNavTab.DEVICES -> "Tài sản LAN • MikroTik REST • Phổ Wi-Fi"
                        MainNavTab.PACKETS -> "Deep Packet Inspection • Firewall • DLP"
                        MainNavTab.AI_SOC -> "AI Phân tích ai-soc.example • Keystore Vault"
                        MainNavTab.WAN_TOOLS -> "SLA • Speed • SSL • Dig • WHOIS • VLSM"
                    },
                    vpnActive = vpnRunning,
                    collectorActive = collectorRunning,
                    rxSpeed = lastSample?.rxBytesPerSec ?: 0L,
                    txSpeed = lastSample?.txBytesPerSec ?: 0L,
                    darkTheme = darkTheme,
                    onToggleDarkTheme = { model.repo.toggleDarkTheme() }
                )

                // weight(1f) gives the screen all the height left below the header. The bottom bar
                // is drawn over this box rather than placed after it, so screens extend beneath
                // the bar.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    when (tab) {
                        MainNavTab.DASHBOARD -> {
                            // The lambdas are rebuilt on each recomposition, so
                            // toggleVpnWithConsent receives the current vpnRunning value.
                            DashboardScreen(
                                model = model,
                                onToggleVpn = { toggleVpnWithConsent(model, context, vpnPermLauncher, vpnRunning) },
                                onShareFile = { path -> shareExportFile(model, context, path) },
                                onSelectTab = { tab = it },
                                onSelectDevice = { ip -> selectedDevice = ip },
                                onInstallApk = { apkFile -> installDownloadedApk(context, model, apkFile) }
                            )
                        }
                        MainNavTab.DEVICES -> {
                            DevicesScreen(model = model, onSelectDevice = { ip -> selectedDevice = ip })
                        }
                        MainNavTab.PACKETS -> {
                            PacketDpiScreen(
                                model = model,
                                onToggleVpn = { toggleVpnWithConsent(model, context, vpnPermLauncher, vpnRunning) },
                                onShareFile = { path -> shareExportFile(model, context, path) }
                            )
                        }
                        MainNavTab.AI_SOC -> {
                            AiAdvisorScreen(
                                model = model,
                                onRequestBiometric = onRequestBiometric,
                                onInstallApk = { apkFile -> installDownloadedApk(context, model, apkFile) }
                            )
                        }
                        MainNavTab.WAN_TOOLS -> {
                            WanAndToolboxContainer(model = model, onShareFile = { path -> shareExportFile(model, context, path) })
                        }
                    }
                }
            }
            // Aligned to the bottom of the outer Box, on top of the content. The badge counts
            // alerts not yet acknowledged; for example, 5 alerts with 2 acknowledged show 3.
            Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                HyperCapsuleBottomBar(
                    current = tab,
                    unackedAlerts = alerts.count { !it.acknowledged },
                    onSelect = { tab = it }
                )
            }
        }
    }
}

/**
 * Chooses start or stop from the isCurrentlyRunning value captured at composition rather than
 * reading the repository again.
 */
private fun toggleVpnWithConsent(
    model: MainViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    isCurrentlyRunning: Boolean
) {
    if (isCurrentlyRunning) {
        model.stopVpnService()
        model.postToast("Đã tắt DPI Firewall Shield")
    } else {
        // VpnService.prepare returns an Intent only when user consent is still needed
        val vpnIntent = VpnService.prepare(context)
        // A non-null intent means consent is still missing. The system dialog opens, and the
        // outcome arrives in the launcher callback, which starts the service on success. A null
        // intent means consent already exists, so the service starts at once.
        if (vpnIntent != null) {
            launcher.launch(vpnIntent)
        } else {
            model.startVpnService()
            model.postToast("Đã kích hoạt DPI Firewall Shield!")
        }
    }
}

/**
 * Any exception, such as getUriForFile rejecting a path outside the provider's configured
 * directories or no app accepting the chooser, becomes a toast instead of a crash.
 */
private fun shareExportFile(model: MainViewModel, context: Context, filePath: String) {
    try {
        val file = File(filePath)
        if (!file.exists()) {
            model.postToast("Không tìm thấy tệp xuất: $filePath")
            return
        }
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file
        )
        // The type is chosen by suffix alone: a path ending in ".pcap" is labelled as a tcpdump
        // capture, and every other path, for example "report.csv", is labelled markdown.
        val mimeType = if (filePath.endsWith(".pcap")) "application/vnd.tcpdump.pcap" else "text/markdown"
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(shareIntent, "Xuất / Chia sẻ tệp NetSentinel OS"))
    } catch (e: Exception) {
        model.postToast("Lỗi chia sẻ tệp: ${e.message}")
    }
}

@Composable
private fun WanAndToolboxContainer(model: MainViewModel, onShareFile: (String) -> Unit) {
    // Held with remember inside the container, so leaving the WAN tab drops it and returning
    // starts again at index 0.
    var subTab by remember { mutableIntStateOf(0) }
    
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            HyperSegmentedTabs(
                items = listOf("WAN / SLA / SSL", "Bộ công cụ IT Pro"),
                selected = subTab,
                onSelect = { subTab = it }
            )
        }
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Index 0 shows the WAN screen. Any other index, which with two items means 1, shows
            // the toolbox.
            when (subTab) {
                0 -> WanSecurityScreen(model, onShareFile)
                else -> ToolboxScreen(model)
            }
        }
    }
}

/**
 * Requires the app to hold the install-packages permission toggle; without it, the helper sends
 * the user to settings, and the install must be started again afterwards.
 */
private fun installDownloadedApk(context: Context, model: MainViewModel, apkFile: File) {
    try {
        // If installs from this app are not allowed, the helper opens the per-app unknown-sources
        // settings page and stops. Nothing resumes the install automatically, hence the toast
        // asking the user to tap update again.
        if (!context.packageManager.canRequestPackageInstalls()) {
            model.postToast("Hãy bật 'Cho phép cài từ nguồn này' cho NetSentinel OS rồi bấm Cập nhật lại!")
            val settingsIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                // NEW_TASK allows the start even when the context is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            return
        }

        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-activity context, and the read grant lets the
            // package installer open the FileProvider URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(installIntent)
    } catch (e: Exception) {
        // Failures such as getUriForFile rejecting the file's location, or no activity handling
        // the intent, are reported as a toast with the exception message.
        model.postToast("Lỗi mở trình cài đặt APK: ${e.message}")
    }
}
