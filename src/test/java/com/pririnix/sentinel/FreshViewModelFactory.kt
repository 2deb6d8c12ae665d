package com.pririnix.sentinel

import androidx.lifecycle.ViewModelProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * AndroidX keeps one AndroidViewModelFactory, made with the first Application, in a static field. On a device there
 * is one Application per process; Robolectric makes a new one for every test in the same JVM, so without this reset
 * the view model of a later test would get an earlier test's Application (and write to its data dir).
 */
class FreshViewModelFactory : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
