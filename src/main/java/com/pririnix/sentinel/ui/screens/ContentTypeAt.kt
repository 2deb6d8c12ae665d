/*
 * Adapts a per-item content-type function into an index lookup over the device list.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.NetworkDevice

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<NetworkDevice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
