/*
 * A Robolectric test that also runs as a program: main runs start through JUnitCore, which
 * launches the app via AppRun, prints the visible text of the first screen and of any popup, and
 * renders the window into a PNG; the exit code is 0 on success and 1 otherwise.
 */
package com.telsalor.proxy.lite

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the stub panel and MainActivity under Robolectric, prints the first screen's
 * visible text (and the popup's) and writes target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLaunch : AppRun() {
    @Test
    fun start() {
        launch()
        println("=== first screen (panel ${panel.baseUrl}) ===\n" + screenText())
        dialog()?.let { println("=== popup ===\n" + screenText(it.window!!.decorView)) }
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from throwing when the window reports zero width or
        // height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/first-screen.png")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppLaunch::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
