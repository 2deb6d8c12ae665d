/*
 * Turns a per-hop key function into an index-based lambda that reads items[index] on each call.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.engine.wan.WanMonitorEngine

private fun tracerouteItemKey(items: List<WanMonitorEngine.TracerouteHop>, key: (WanMonitorEngine.TracerouteHop) -> Any): (Int) -> Any {
    return { index -> key(items[index]) }
}
