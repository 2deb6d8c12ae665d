package com.pririnix.sentinel.ui.screens

/** Default per-item lambda for `items`; always yields null. */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
