/*
 * Browses a NAS folder tree that setUp rebuilds under target/nas-files and NasStub serves,
 * checking listing, image and video preview, download and APK install. setUp writes two PNGs and a
 * demo MP4 under 照片, an empty folder, a 300 000-byte file and a small file that ends in .apk. The
 * video part turns off automatic clock advance and drives frames by hand with frame().
 * releasePlayer frees any player still in the view tree after each test.
 */
package com.rennono.nasagant.ui.tv

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.rennono.nasagant.stubs.NasStub
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.stubs.StubServers
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class TvFileBrowserTest {
    // Effects resume on the test thread (the main thread), as on a device, not on the IO thread they waited for.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * Deleted and rebuilt in every setUp, so each test starts from the same tree.
     */
    private val root = File("target/nas-files")
    private lateinit var activity: Activity

    @Before fun setUp() {
        StubServers.start()
        // FileProvider keeps its roots in a static cache, while each Robolectric test has its own app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        StubHosts.registerAll()
        root.deleteRecursively()
        File(root, "照片").mkdirs()
        for (n in listOf("a.png", "b.png")) ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", File(root, "照片/$n"))
        File(root, "照片/clip.mp4").writeBytes(File("src/main/res/raw/media_demo.mp4").readBytes())
        File(root, "空目录").mkdirs()
        // The bytes follow a repeating pattern, so the download comparison checks real content
        // rather than zeros.
        File(root, "notes.bin").writeBytes(ByteArray(300_000) { it.toByte() })
        File(root, "app.apk").writeBytes(byteArrayOf(0x50, 0x4B, 3, 4) + ByteArray(4000))
        NasStub.start(root)
    }

    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The "文件预览" tile is on the home screen itself, with no trip through 更多功能.
        compose.onNodeWithText("文件预览").performClick()
    }

    private fun has(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = compose.waitUntil(10_000) { has(t) }

    private fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        // No idle wait here; callers wait for the text they expect next.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    /** Runs one frame and the main looper's due tasks, without waiting for idle. */
    private fun frame() {
        compose.mainClock.advanceTimeByFrame()
        ShadowLooper.idleMainLooper()
    }

    @After fun releasePlayer() {
        // Skipped when open never ran; releasing stops a player from outliving its test.
        if (::activity.isInitialized) playerView()?.player?.release()
    }

    private fun playerView(v: View = activity.window.decorView): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    @Test fun browseFoldersAndPreviewImagesAndVideo() {
        open()
        waitText("notes.bin")
        compose.onNodeWithText("空目录").performClick()
        waitText("该目录为空")
        back()
        waitText("notes.bin")
        compose.onNodeWithText("照片").performClick()
        waitText("a.png")
        compose.onNodeWithText("a.png").performClick()
        // Position among the two images, then the name, separated by two spaces.
        waitText("1/2  a.png")
        // No indeterminate progress indicator left means the image load has ended; the failure
        // text is checked right after.
        compose.waitUntil(10_000) { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("图片加载失败").assertDoesNotExist()
        compose.onNodeWithText("›").performClick()
        waitText("2/2  b.png")
        back()
        // Back closes the preview and returns to the folder.
        compose.waitUntil(5_000) { !has("2/2  b.png") }

        // A live player keeps Robolectric's clock-driven work going: from here on frames are run by hand.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("clip.mp4").performClick()
        // Each poll runs a frame, so the player view can be composed while the clock is manual.
        compose.waitUntil(30_000) { frame(); playerView() != null }
        val player = playerView()!!.player as ExoPlayer
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().contains("clip.mp4"))
        back()
        // Leaving the preview must release the player.
        compose.waitUntil(10_000) { frame(); player.isReleased }
    }

    @Test fun downloadsAFileAndOffersInstallForAnApk() {
        open()
        waitText("notes.bin")
        compose.onNodeWithText("notes.bin").performClick()
        compose.onNodeWithText("下载").performClick()
        // Expected destination: the app's external Downloads folder, under the same name.
        val dl = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.bin")
        compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast()?.startsWith("已保存到") == true }
        assertEquals("已保存到 ${dl.absolutePath}", ShadowToast.getTextOfLatestToast())
        // The downloaded file must equal the served file byte for byte.
        assertArrayEquals(File(root, "notes.bin").readBytes(), dl.readBytes())

        compose.onNodeWithText("app.apk").performClick()
        compose.onNodeWithText("下载").performClick()
        waitText("下载完成")
        compose.onNodeWithText("立即安装").performClick()
        // peekNextStartedActivity waits without consuming; nextStartedActivity then takes the
        // intent.
        val started = shadowOf(activity.application).let { app ->
            compose.waitUntil(10_000) { app.peekNextStartedActivity() != null }
            app.nextStartedActivity
        }
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The standard MIME type for Android packages, as used by an install intent.
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    @Test fun failingListingShowsItsMessage() {
        // Removing the folder after NasStub has started makes the listing request fail.
        root.deleteRecursively()
        open()
        waitText("目录加载失败，请检查服务器连接")
    }
}
