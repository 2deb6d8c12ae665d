/*
 * Exposes a MainViewModel extension that reads the current local network snapshot through the view
 * model's Application context.
 */
package com.pririnix.sentinel.ui

import android.app.Application
import com.pririnix.sentinel.engine.lan.LocalNetworkInfoProvider
import com.pririnix.sentinel.model.LocalNetworkSnapshot

internal suspend fun MainViewModel.readNetworkSnapshot(): LocalNetworkSnapshot =
    LocalNetworkInfoProvider.readSnapshot(this.getApplication<Application>())
