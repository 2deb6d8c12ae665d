/*
 * Maps a list index to its item's key through key.
 */
package com.pririnix.sentinel.ui.screens

private class WanSecurityItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
