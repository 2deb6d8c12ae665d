/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.pririnix.sentinel.ui.screens

object RoutersAndSitesItemsDefaultType : (Any?) -> Nothing? {
	override fun invoke(it: Any?): Nothing? = null
}
