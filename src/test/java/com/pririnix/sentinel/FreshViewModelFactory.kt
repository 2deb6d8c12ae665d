package com.pririnix.sentinel

import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * AndroidX keeps one AndroidViewModelFactory, made with the first Application, in a static field. On a device there
 * is one Application per process; Robolectric makes a new one for every test in the same JVM, so without this reset
 * the view model of a later test would get an earlier test's Application (and write to its data dir).
 * FileProvider's cache of roots is cleared for the same reason.
 */
class FreshViewModelFactory : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // FileProvider caches each authority's roots, taken from the first test's data dir, the same way.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
