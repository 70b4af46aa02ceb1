/*
 * README's start command, not a test of a job (pom.xml keeps it out of the normal run):
 * `mvn -B test -Dtest=StartScreen` starts the billing stand-in, launches MainActivity under
 * Robolectric with native graphics, writes the first screen to target/start/first-screen.png and
 * prints its texts.
 */
package com.selbenor.android

import android.graphics.Bitmap
import android.view.Window
import androidx.core.view.drawToBitmap
import org.robolectric.shadows.ShadowDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val run = AppRun(rule)

    @Test fun firstScreen() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            val file = File("target/start/first-screen.png").apply { parentFile.mkdirs() }
            // The topmost window: the consent dialog on a first start, else the activity.
            var window: Window? = ShadowDialog.getLatestDialog()?.window
            if (window == null) scenario.onActivity { window = it.window }
            val image = window!!.decorView.drawToBitmap()
            file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println(rule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE))
            println("First screen written to ${file.absolutePath}")
        }
    }
}
