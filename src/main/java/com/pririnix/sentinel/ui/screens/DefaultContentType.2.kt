package com.pririnix.sentinel.ui.screens

private object DefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
