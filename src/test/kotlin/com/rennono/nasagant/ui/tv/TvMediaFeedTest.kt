/*
 * Drives the TV media-library screen of MainActivity under Robolectric against a NasStub that
 * serves a folder under target/nas-media. Each test writes its videos into lib and starts the stub
 * before open() builds the activity and enters the library. The helpers poll the compose tree for
 * text, send key down/up pairs to the activity and find the PlayerView by walking the view tree.
 * releasePlayer frees that player after every test. One test covers category filtering, likes and
 * favourites reaching the stub's userData, and the player's start item; the other covers an empty
 * library ending up with the bundled demo clip.
 */
package com.rennono.nasagant.ui.tv

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.rennono.nasagant.stubs.NasStub
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.stubs.StubServers
import java.io.File
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class TvMediaFeedTest {
    // Effects resume on the test thread (the main thread), as on a device, not on the IO thread they waited for.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A relative path, so it resolves against the working directory; setUp deletes and recreates
     * it so every test starts with an empty NAS.
     */
    private val root = File("target/nas-media")
    /**
     * Paths below root starting here are what the uploaded likes and favourites hold.
     */
    private val lib = File(root, "下载目录/家庭流媒体")
    /**
     * Read once per test instance and used both as each test video and as the expected bytes of
     * the demo upload.
     */
    private val demo = File("src/main/res/raw/media_demo.mp4").readBytes()
    private lateinit var activity: Activity

    @Before fun setUp() {
        StubServers.start()
        StubHosts.registerAll()
        root.deleteRecursively()
        root.mkdirs()
    }

    private fun open() {
        // setup() takes the activity through create, start and resume, so its compose content
        // exists before the first click.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The stub must already be registered, so both tests write their files and start NasStub
        // before calling this.
        compose.onNodeWithText("家庭流媒体").performClick()
    }

    /**
     * fetchSemanticsNodes does not assert, so missing text gives false instead of failing, which
     * lets waitUntil poll it.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = compose.waitUntil(10_000) { has(t) }

    private fun key(code: Int) {
        // Both down and up are sent so handlers that act on either one see a full key press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** Runs one frame and the main looper's due tasks, without waiting for idle. */
    private fun frame() {
        compose.mainClock.advanceTimeByFrame()
        ShadowLooper.idleMainLooper()
    }

    @After fun releasePlayer() {
        // A test that fails before open() leaves activity unset; when no PlayerView is on screen
        // nothing is released.
        if (::activity.isInitialized) playerView()?.player?.release()
    }

    /**
     * Depth-first search that returns the first PlayerView in the tree, or null.
     */
    private fun playerView(v: View = activity.window.decorView): PlayerView? =
        v as? PlayerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }

    @Test fun categoriesPlayerLikeAndFavourite() {
        // Three videos in two categories, each a copy of the demo bytes; mkdirs creates the 电影 and
        // 动画 folders.
        for (p in listOf("电影/航拍.mp4", "电影/海边.mp4", "动画/小猫.mp4")) File(lib, p).apply { parentFile!!.mkdirs() }.writeBytes(demo)
        val nas = NasStub.start(root)
        open()
        waitText("航拍")
        assertTrue(has("小猫") && has("海边"))
        compose.onNodeWithText("动画").performClick()
        // Choosing 动画 must hide 航拍, which lies in 电影, while 小猫 stays.
        compose.waitUntil(5_000) { !has("航拍") }
        assertTrue(has("小猫"))
        compose.onNodeWithText("全部").performClick()
        waitText("航拍")

        // A long press opens the item menu; the second one shows 取消点赞（已赞）, proving the like took
        // effect on screen.
        compose.onNodeWithText("海边").performTouchInput { longClick() }
        compose.onNodeWithText("点赞").performClick()
        compose.onNodeWithText("海边").performTouchInput { longClick() }
        compose.onNodeWithText("取消点赞（已赞）").assertExists()
        compose.onNodeWithText("收藏").performClick()
        // Leaving the screen at once still sends the likes and favourites (after the 2 s debounce).
        key(KeyEvent.KEYCODE_BACK)
        compose.waitUntil(5_000) { !has("海边") }
        val path = "下载目录/家庭流媒体/电影/海边.mp4"
        // Reads the JSON array the app posted to /userdata under the stub's key as a list; null
        // until anything was posted.
        fun uploaded(name: String) = nas.userData[nas.key!!]?.optJSONArray(name)?.let { a -> List(a.length()) { a.getString(it) } }
        // Idling the main looper in 100 ms steps lets the app's delayed send run while waitUntil
        // keeps polling.
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); uploaded("favorites") == listOf(path) }
        assertEquals(listOf(path), uploaded("likes"))
        compose.onNodeWithText("家庭流媒体").performClick()
        waitText("海边")

        // A live player keeps Robolectric's clock-driven work going: from here on frames are run by hand.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("海边").performClick()
        // With autoAdvance off, every poll advances exactly one frame by hand.
        compose.waitUntil(30_000) { frame(); playerView() != null }
        val player = playerView()!!.player as ExoPlayer
        // The player gets the whole shown list and starts at the clicked item rather than at the
        // first.
        assertEquals(1, player.currentMediaItemIndex) // 全部: 动画/小猫, 电影/海边, 电影/航拍
        key(KeyEvent.KEYCODE_BACK)
        // Leaving the player screen must release the ExoPlayer.
        compose.waitUntil(10_000) { frame(); player.isReleased }
    }

    @Test fun emptyLibraryGetsTheDemoVideo() {
        // A 1000-byte chunk size makes the stub ask for many small chunks, so the demo clip goes
        // up through many upload_chunk calls.
        NasStub.start(root, chunkSize = 1000)
        open()
        waitText("media_demo")
        // The demo clip must land byte for byte in 演示 under the library folder.
        assertArrayEquals(demo, File(lib, "演示/media_demo.mp4").readBytes())
    }
}
