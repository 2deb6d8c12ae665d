/*
 * A key function that ignores its argument and always returns null.
 */
package com.pririnix.sentinel.ui.screens

object AiChatNoKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
