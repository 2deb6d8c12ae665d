/*
 * Maps a list index to the key that the item at that index yields.
 */
package com.pririnix.sentinel.ui.screens

class AiChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
