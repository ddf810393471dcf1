/*
 * Starts MainActivity under Robolectric with lic.url pointed at a local LicServer that is set up
 * before the activity is built. It idles the main looper, prints every visible TextView's text in
 * tree order and renders the decor view into target/start.png.
 */
package com.quatato.docscan

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quatato.host.LicServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * 啟動範例（不在一般測試裡跑）：在 Robolectric 裡開 MainActivity，印出畫面上的文字，截圖存到 target/start.png。
 * mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartExample {
    @Test fun start() {
        val lic = LicServer()
        System.setProperty("lic.url", lic.start())  // 授權伺服器的替身
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Idling runs everything posted to the main thread during start-up before any view is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val root = act.window.decorView
        // This is a depth-first walk. A hidden view is skipped together with its whole subtree. A
        // TextView (which includes buttons and edit fields) gives its own text and is not
        // descended into.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).forEach { println(it) }
        // The bitmap takes the decor view's laid-out size. The class qualifier fixes the screen at
        // 400×800 dp at xhdpi.
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        // The relative path resolves against the working directory, so the target folder must
        // already exist there.
        File("target/start.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("截圖：target/start.png（${root.width}×${root.height}）")
        lic.stop()
    }
}
