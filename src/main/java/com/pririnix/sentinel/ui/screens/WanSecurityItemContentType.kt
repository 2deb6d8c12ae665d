/*
 * Maps a list index to its item's content type through contentType.
 */
package com.pririnix.sentinel.ui.screens

private class WanSecurityItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
