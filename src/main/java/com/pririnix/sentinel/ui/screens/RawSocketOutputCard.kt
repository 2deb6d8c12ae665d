/*
 * Wraps the raw socket output text in a full-width, rounded, dark surface inside a lazy list item.
 * The State is passed down unread, so only the inner text observes changes to the output.
 */
package com.pririnix.sentinel.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RawSocketOutputCard(
    output: State<String>
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF0C111B)
    ) {
        RawSocketOutputText(output)
    }
}
