/*
 * Starts MainActivity against stub servers, stub hosts and a NAS stub on a temporary folder. It
 * checks that the home title, the six tiles and the connected-server hint are displayed, then
 * renders the decor view into a PNG. Native graphics mode makes view.draw produce real pixels for
 * that image.
 */
package com.rennono.nasagant.ui.main

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.rennono.nasagant.stubs.NasStub
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.stubs.StubServers
import java.nio.file.Files
import java.io.File
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Start: MainActivity shows the TV home; the first screen is written to target/home.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun stubs() {
        StubServers.start()
        StubHosts.registerAll()
        // The NAS stub gets a fresh temporary folder on every run.
        NasStub.start(Files.createTempDirectory("nas").toFile())
    }

    @Test
    fun startShowsTvHome() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        compose.onNodeWithText("NAS助手").assertIsDisplayed()
        for (t in listOf("家庭流媒体", "文件预览", "JellyFin", "扫码配对", "我的", "更多功能")) {
            compose.onNodeWithText(t).assertIsDisplayed()
        }
        compose.onNodeWithText("服务器已连接，请用遥控器选择功能").assertIsDisplayed()
        val view = activity.window.decorView
        // An ARGB_8888 bitmap at the decor view's laid-out size; drawing into its Canvas captures
        // the whole window.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        // The target folder is created before writing, and the quality value 100 has no effect on
        // lossless PNG.
        File("target").mkdirs()
        File("target", "home.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
