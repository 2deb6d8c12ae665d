package com.pririnix.sentinel

import android.graphics.BitmapFactory
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start (RunApp's tour): every tab opens from the bottom bar, a device row opens its detail and Back returns; each screenshot shows a screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun tourWritesAScreenshotOfEveryScreen() {
        val shots = tour(compose)
        assertEquals(6, shots.size)
        shots.forEach { f ->
            val bytes = f.readBytes()
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            val colours = HashSet<Int>()
            for (y in 0 until bmp.height step 8) for (x in 0 until bmp.width step 8) colours += bmp.getPixel(x, y)
            assertTrue("${f.name} is blank", colours.size > 20)
        }
    }
}
