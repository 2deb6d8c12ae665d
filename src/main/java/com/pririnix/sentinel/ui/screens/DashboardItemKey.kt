package com.pririnix.sentinel.ui.screens

// Default content type for lazy list items: none.
object DashboardItemKey: (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null content type.
     */
    override fun invoke(params: Any?): Any? {
        return null
    }
}
