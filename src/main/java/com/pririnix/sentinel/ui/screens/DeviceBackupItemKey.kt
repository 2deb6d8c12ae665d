/*
 * Maps a list index to a stable key by applying the per-item key function to items[index].
 */
package com.pririnix.sentinel.ui.screens

internal class DeviceBackupItemKey(
    private val key: Function1<Any, Any>,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
