/*
 * Maps a list index to a content type by applying the per-item function to that list element.
 */
package com.pririnix.sentinel.ui.screens

internal class DeviceBackupItemContentType(
    private val contentType: Function1<Any, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
