package com.pririnix.sentinel.ui.screens

// Default per-item lambda for the hop list: yields no value for any item.
internal val TracerouteItemKeyNull: (Any?) -> Any? = { null }
