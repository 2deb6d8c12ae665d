package com.pririnix.sentinel.ui.components

/**
 * isCode separates code blocks from ordinary text blocks.
 */
private data class MdBlock(val isCode: Boolean, val text: String)
