/*
 * Save button for the add-site form. When the site name is not blank, it stores a company site
 * profile and posts a toast, then closes the form by setting showAddSite to false. The profile
 * combines the trimmed name and notes with the current network's SSID, BSSID, gateway and subnet.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.pririnix.sentinel.model.CompanySiteProfile
import com.pririnix.sentinel.model.LocalNetworkSnapshot
import com.pririnix.sentinel.ui.MainViewModel

class RoutersAndSitesSaveButton(private val vm: MainViewModel, private val localNet: State<LocalNetworkSnapshot>, private val siteName: MutableState<String>, private val notes: MutableState<String>, private val showAddSite: MutableState<Boolean>) {

	@Composable
	operator fun invoke() {
		Button(onClick = {
			if (siteName.value.isNotBlank()) {
				// The id is passed empty, and the network fields are read at click time, not at
				// composition time.
				vm.repo.saveCompanySite(CompanySiteProfile(id = "", name = siteName.value.trim(), expectedSsid = localNet.value.wifiSsid, expectedBssid = localNet.value.wifiBssid, expectedGatewayIp = localNet.value.gatewayIp, expectedSubnetCidr = localNet.value.subnetCidr, notes = notes.value.trim()))
				// The toast shows the untrimmed name, so " Office " keeps its spaces.
				vm.postToast("Đã lưu hồ sơ công ty '${siteName.value}'")
				showAddSite.value = false
			}
		}) {
			Text("Lưu")
		}
	}
}
