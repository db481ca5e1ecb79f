/*
 * Runs the app's start once and records what it shows. start picks the Manager address, stores it
 * where the app reads it, launches MainActivity and waits until the licence-check text is gone.
 * screenTexts then collects the texts of every Compose root, and drawWindows paints all attached
 * windows into one bitmap. The texts go to stdout and screen.txt, and the bitmap goes to
 * screen.png.
 */
package com.lanlavo.fastpos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.manager.ManagerStub

/**
 * The start command (README), run by name only (`-Dtest=AppStart`; its name keeps it out of the
 * test run): launches MainActivity under Robolectric, prints the texts the screen shows and writes
 * them and a PNG of the screen to target/start/. `-Dmanager=HOST[:PORT]` points the app at that
 * Manager (the `app_settings` manager_ip / manager_port); without it the Manager stand-in starts
 * on loopback and the app is pointed at it; `-Dmanager=` (empty) starts with no Manager address.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val named = System.getProperty("manager")
        // The stub starts only when the property is absent; an empty property gives an empty
        // address and no stub.
        val stub = if (named == null) ManagerStub().start() else null
        val address = named?.trim() ?: "${stub!!.host}:${stub.port}"
        val context = ApplicationProvider.getApplicationContext<Context>()
        // A real device has an ANDROID_ID, which the licence request carries.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        if (address.isNotEmpty()) {
            // Without a colon the port is 18701: "host" stores 18701 and "host:9000" stores 9000.
            // commit writes synchronously, so the values are in place before the activity starts.
            context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                .putString("manager_ip", address.substringBefore(':'))
                .putString("manager_port", address.substringAfter(':', "18701"))
                .commit()
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The licence check ends in a gate (or the login) within the client's timeouts.
            rule.waitUntil(60_000) { rule.onAllNodes(hasText("Проверка на лиценз...")).fetchSemanticsNodes().isEmpty() }
            rule.waitForIdle()
            // The unmerged tree keeps each text on its own node, and isRoot takes every root the
            // rule can see, not just the activity's content.
            val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { screenTexts(it) }
            val dir = File("target/start").absoluteFile.apply { mkdirs() }
            File(dir, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            scenario.onActivity { drawWindows(it.window.decorView, File(dir, "screen.png")) }
            println("Manager: ${address.ifEmpty { "(none)" }}${if (stub != null) " (stand-in)" else ""}")
            texts.forEach(::println)
            println("PNG: ${File(dir, "screen.png")}")
        }
        stub?.close()
    }

    private fun screenTexts(node: SemanticsNode): List<String> {
        // Depth first: a node's Text entries come first, then its editable text when it is not
        // empty, then its children's texts in order.
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
        return own + node.children.flatMap { screenTexts(it) }
    }

    /** Draws every window (the activity, then dialogs and popups above it) into one PNG. */
    @Suppress("UNCHECKED_CAST")
    private fun drawWindows(base: View, out: File) {
        // The framework's global window list holds the root view of every window, including
        // dialogs and popups that the activity's decorView does not reach.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        // The bitmap has the activity window's size; anything a window draws beyond it is cut off.
        val bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Windows are drawn in list order, so each later one paints over the earlier ones; save
        // and restore keep one window's translation from moving the next.
        for (view in views.filter { it.isAttachedToWindow && it.width > 0 }) {
            val lp = view.layoutParams as? WindowManager.LayoutParams
            canvas.save()
            if (view !== base) {
                if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                    // A dimAmount of 0.6 gives alpha 153, a black wash over everything drawn so
                    // far and under the dialog itself.
                    canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
                }
                // Centred windows are placed in the middle: a base 1280 px wide and a dialog 600
                // px wide give x = 340. Other gravities use lp.x and lp.y as plain offsets from
                // the top left.
                val (x, y) = if (lp == null || lp.gravity == Gravity.CENTER) {
                    (base.width - view.width) / 2 to (base.height - view.height) / 2
                } else {
                    lp.x to lp.y
                }
                canvas.translate(x.toFloat(), y.toFloat())
            }
            view.draw(canvas)
            canvas.restore()
        }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
