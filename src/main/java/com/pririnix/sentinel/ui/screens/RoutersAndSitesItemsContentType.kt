/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.pririnix.sentinel.ui.screens

class RoutersAndSitesItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
