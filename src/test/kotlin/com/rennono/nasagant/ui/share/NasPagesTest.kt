/*
 * Opens the NAS-backed services from the home grid against NasStub, which serves a NAS from a
 * folder under target, and checks what the app shows or loads. Each test starts NasStub before
 * openService, so the app's first request finds it. Web pages are checked through the URL the
 * shadow WebView last loaded, which is found by walking the activity's view tree.
 */
package com.rennono.nasagant.ui.share

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.AppKey
import com.rennono.nasagant.net.AutoLogin
import com.rennono.nasagant.stubs.NasStub
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.ui.main.MainActivity
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Services that read the NAS: public IP (4), speed test (7) and debug (21) through AutoLogin. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class NasPagesTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The folder NasStub serves from; all three tests share it.
     */
    private val root = File("target/nas-pages")
    private lateinit var activity: Activity

    @Before fun setUp() {
        StubServers.start()
        StubHosts.registerAll()
    }

    private fun openService(label: String) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText("更多功能").performClick()
        // Waits for the tile to appear before clicking it, because it may not be present in the
        // first frame.
        compose.waitUntil(10_000) { has(label) }
        compose.onNodeWithText(label).performClick()
    }

    private fun has(t: String) = compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends a full key press, down then up, to the activity as a remote's back key would, then
     * lets the screen settle.
     */
    private fun back() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        compose.waitForIdle()
    }

    private fun webView(v: View = activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * Waits up to 10 s for a WebView with a loaded URL and returns that URL; if none appears, the
     * wait fails the test.
     */
    private fun loadedUrl(): String {
        compose.waitUntil(10_000) { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        return shadowOf(webView()!!).lastLoadedUrl
    }

    @Test fun publicIpShowsTheRowsOfTheNasPage() {
        NasStub.start(root)
        openService("公网IP")
        compose.waitUntil(10_000) { has("NAS公网") }
        // The second row's value is hidden; the others are shown as the NAS page gives them.
        assertTrue(has("主机名") && has("..."))
        // The stub reports the test machine's processor count, and the page is expected to show it
        // as given.
        assertTrue(has(Runtime.getRuntime().availableProcessors().toString()))
        assertTrue(has("以上信息取自docker，受环境性能约束，不一定等于物理机的实际性能占用"))
    }

    @Test fun speedTestAndDebugOpenTheNasPages() {
        val nas = NasStub.start(root)
        openService("速度测试")
        assertEquals("http://nas.example:801/speedtest", loadedUrl())
        // Opening the page also leaves the stub's key as the app's current key.
        assertEquals(nas.key, AppKey.getAppKey())
        back()
        compose.waitUntil(10_000) { has("调试看板") }
        compose.onNodeWithText("调试看板").performClick()
        // Only the prefix is checked, because the app appends its own value after "radom=".
        compose.waitUntil(10_000) { loadedUrl().startsWith("http://nas.example:801/debug?radom=") }
    }

    @Test fun aNasWithoutUptokenGetsTheVersionTooLowPage() {
        // A NAS without an uptoken.
        NasStub.start(root, token = null)
        // Another port: a NAS base the app has no cached key for.
        Prefs.set(ctx, Prefs.KEY_SERVER_URL, "http://nas.example:802/upload")
        openService("速度测试")
        // Such a NAS gets the fixed version-too-low page instead of the speed test.
        assertEquals(AutoLogin.VERSION_TOO_LOW_URL, loadedUrl())
    }
}
