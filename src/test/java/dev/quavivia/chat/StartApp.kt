/*
 * The README's start command: the stand-in server on 127.0.0.1, its URL stored as the app's
 * server URL, the keystore stand-in registered, MainActivity launched; prints the texts on screen
 * and writes target/quavivia-start.png.
 */
package dev.quavivia.chat

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = TestEnv.start()
        println("stand-in server: ${server.url}")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // An exact match on the start text shows the first screen has composed before its texts
        // are printed.
        compose.showsText("ابدأ", substring = false)
        // The unmerged tree prints the texts of nodes that merging would fold into their parents.
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                // getOrElseNullable gives null for nodes without a Text property, so only
                // text-bearing nodes print, depth first.
                n.config.getOrElseNullable(SemanticsProperties.Text) { null }?.forEach { println(it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The decor view must be laid out, since createBitmap throws for zero width or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory. The target directory must exist, or
            // outputStream throws FileNotFoundException.
            File("target/quavivia-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screen written to target/quavivia-start.png")
        server.stop()
    }
}
