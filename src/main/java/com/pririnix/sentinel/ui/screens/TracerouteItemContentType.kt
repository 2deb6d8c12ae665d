/*
 * Turns a per-hop content-type function into an index-based lambda that reads items[index] each
 * time it is called.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.engine.wan.WanMonitorEngine

private fun tracerouteItemContentType(
    items: List<WanMonitorEngine.TracerouteHop>,
    contentType: (WanMonitorEngine.TracerouteHop) -> Any?,
): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
