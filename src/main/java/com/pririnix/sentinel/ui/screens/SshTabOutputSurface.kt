/*
 * Builds the lazy-list item that shows command output on a full-width dark surface with 20 dp
 * rounded corners, using the body from sshTabOutputText.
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
internal fun sshTabOutputSurface(outputState: State<String>): @Composable (LazyItemScope.() -> Unit) {
    // Only the State holder is captured; its value is read later, inside the text lambda.
    return@sshTabOutputSurface {
        // The content lambda is built each time this item composes.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = Color(0xFF0C111B),
            content = sshTabOutputText(outputState)
        )
    }
}
