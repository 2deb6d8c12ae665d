/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.pririnix.sentinel.ui.screens

object DeviceBackupNullContentType : Function1<Any, Nothing?> {
    override fun invoke(p1: Any): Nothing? = null
}
