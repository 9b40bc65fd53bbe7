/*
 * Walks the TV screens from MainActivity with stub servers, hosts and a NAS stub running. Tests
 * click by text and leave screens with the remote's Back key, sent to the activity. Screen changes
 * are awaited with waitUntil on what is shown, often that the home or menu text has gone and the
 * new title has appeared, since a title can repeat a tile label. Web routes are checked through
 * the shadow of the first WebView in the window. Prefs and NavLinks are written before start, so
 * the activity finds them at launch.
 */
package com.rennono.nasagant.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.NavLink
import com.rennono.nasagant.data.NavLinks
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.net.ProfileSync
import com.rennono.nasagant.net.TrialServer
import com.rennono.nasagant.shortcut.Shortcuts
import com.rennono.nasagant.stubs.NasStub
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.stubs.StubServers
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The TV screens reached from MainActivity, driven with clicks and the remote's Back key. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class TvNavTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ActivityController<MainActivity>

    @Before fun stubs() {
        StubServers.start()
        StubHosts.registerAll()
        NasStub.start(Files.createTempDirectory("nas").toFile())
    }

    private fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitForIdle()
    }

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * A full Back press, down then up, through the activity's own dispatch, as the remote sends
     * it.
     */
    private fun back() {
        val a = controller.get()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        compose.waitForIdle()
    }

    /**
     * True when any node carries the text, exactly or as a substring, without failing when none
     * does.
     */
    private fun shown(text: String, substring: Boolean = false): Boolean =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { shown(text, substring) }

    /**
     * Depth-first search of the view tree for the first WebView, or null.
     */
    private fun webView(v: View = controller.get().window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    private fun loadedUrl(): String? {
        // Waits until a WebView exists and has been asked to load something, then returns that
        // URL.
        compose.waitUntil(10_000) { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        return shadowOf(webView()!!).lastLoadedUrl
    }

    @Test
    fun homeButtonsOpenTheirScreens() {
        start()
        click("我的"); waitFor("身份码", substring = true); back()
        click("更多功能"); waitFor("NAS导航"); back()
        click("扫码配对"); waitFor("配对码", substring = true); back()
        // The screen title repeats the tile label, so the home title having gone is checked as
        // well.
        click("家庭流媒体"); compose.waitUntil(10_000) { !shown("NAS助手") && shown("家庭流媒体") }; back()
        click("文件预览"); compose.waitUntil(10_000) { !shown("NAS助手") && shown("文件预览", substring = true) }; back()
        waitFor("NAS助手")
    }

    @Test
    fun mineButtonsAndLogout() {
        // Three URLs, one nav link and a paired nickname are stored first, so logout has values to
        // clear.
        Prefs.set(ctx, "serverUrl", "http://nas.example:801/upload")
        Prefs.set(ctx, "webdavUrl", "http://nas.example:5005/dav")
        Prefs.set(ctx, "jellyfinUrl", "http://nas.example:8096")
        NavLinks.save(ctx, listOf(NavLink("路由器", "http://router.example/")))
        ProfileSync.savePairedProfile(ctx, "小明", "")
        start()
        click("我的")
        waitFor("小明"); waitFor("服务器已配置")
        click("系统设置"); waitFor("服务器URL"); back()
        click("意见反馈"); compose.waitUntil(10_000) { !shown("小明") && shown("意见反馈") }; back()
        click("关于我们"); assertEquals("file:///android_asset/about.html", loadedUrl()); back()
        click("扫码配对（用手机推送服务器配置）"); waitFor("配对码", substring = true); back()

        compose.onNodeWithText("退出登录").performScrollTo()
        click("退出登录"); click("退出")
        waitFor("服务器未配置"); waitFor("NAS助手用户")
        // Logout blanks each stored URL, the nav links and the nickname; the key doubles as the
        // assert message.
        for (k in listOf("serverUrl", "webdavUrl", "jellyfinUrl", "navLinks", Prefs.KEY_PROFILE_NICKNAME)) {
            assertEquals(k, "", Prefs.get(ctx, k, "x"))
        }
        // Once logged out, 我的 no longer offers logout.
        assertEquals(false, shown("退出登录"))
        back()
        // Home then shows the hint for a missing server.
        waitFor("未配置服务器", substring = true)
    }

    @Test
    fun settingsRefuseBadUrlAndKeepTheSavedOne() {
        Prefs.set(ctx, "serverUrl", "http://nas.example:801/upload")
        start()
        click("我的"); click("系统设置")
        // A URL without a scheme is refused, and the stored URL stays as it was.
        compose.onNodeWithText("http://nas.example:801/upload").performTextReplacement("nas2.example/upload")
        click("保存")
        waitFor("服务器URL格式有误", substring = true)
        assertEquals("http://nas.example:801/upload", Prefs.serverUrl(ctx))

        // With a scheme and port but no path, saving asks first; 自动添加并保存 stores it with /upload
        // appended and returns to 我的.
        compose.onNodeWithText("nas2.example/upload").performTextReplacement("http://nas2.example:801/")
        click("保存")
        click("自动添加并保存")
        waitFor("身份码", substring = true)
        assertEquals("http://nas2.example:801/upload", Prefs.serverUrl(ctx))
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())

        click("系统设置")
        // Settings reopen with the completed URL in the field.
        waitFor("http://nas2.example:801/upload")
    }

    @Test
    fun moreTilesOpenTheirServices() {
        start()
        click("更多功能")
        // Service ids whose tiles are opened in this order; each label comes from Services.byId.
        val ids = listOf(1, 4, 5, 6, 7, 31, 10, 12, 18, 24, 32, 21, 23, 25, 26, 16, 27, 28)
        for (id in ids) {
            val label = Services.byId(id)!!.label
            // Scrolls the tile list until the label is composed, so tiles further down can be
            // clicked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
            click(label)
            compose.waitUntil(10_000) { !shown("更多功能") && shown(label) }
            // Service 23 lists the two games; each one is opened and closed before leaving it.
            if (id == 23) for (game in listOf("蜘蛛接龙", "贪吃蛇")) {
                click(game); compose.waitUntil(10_000) { !shown(label) && shown(game) }; back()
            }
            back()
            waitFor("更多功能")
        }
    }

    @Test
    fun jellyfinAppThenUrlThenToast() {
        // With no URL and no app registered, the tile only shows a toast.
        Prefs.set(ctx, "jellyfinUrl", "")
        start()
        click("JellyFin")
        assertEquals("请先安装Jellyfin TV版或在设置中填写JellyFin地址", ShadowToast.getTextOfLatestToast())

        Prefs.set(ctx, "jellyfinUrl", "http://jf.example:8096")
        click("JellyFin")
        // Once a URL is set, the tile loads it in the web route.
        assertEquals("http://jf.example:8096", loadedUrl())
        back()
        waitFor("NAS助手")

        val app = ComponentName("org.jellyfin.androidtv", "org.jellyfin.androidtv.Start")
        val pm = shadowOf(ctx.packageManager)
        // A launcher activity registered for that package makes the tile start the app even though
        // a URL is stored.
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        click("JellyFin")
        assertEquals("org.jellyfin.androidtv", shadowOf(controller.get()).nextStartedActivity.component?.packageName)
    }

    @Test
    fun nasPageWithoutServerShowsTheBlockedScreen() {
        // With a blank server URL, a NAS page such as 速度测试 shows the blocked screen instead.
        Prefs.set(ctx, "serverUrl", "")
        start()
        click("更多功能"); click("速度测试")
        waitFor("请先配置服务器URL")
        // The help link loads a fixed page in the web route.
        click("没有DDNS？")
        assertEquals(TrialServer.HELP_NO_DDNS_URL, loadedUrl())
        back()
        click("去设置"); waitFor("服务器URL"); back()
        // 稍后 leaves the blocked screen and returns to the menu.
        click("稍后"); waitFor("更多功能")
    }

    @Test
    fun navLinksOpenInTheWebRoute() {
        // A blank entry is saved ahead of the real link, which must still open.
        NavLinks.save(ctx, listOf(NavLink("", ""), NavLink("路由器", "http://router.example/")))
        start()
        click("更多功能"); click("NAS导航")
        click("路由器")
        assertEquals("http://router.example/", loadedUrl())
        // The web route's title shows the link name.
        waitFor("路由器")
    }

    @Test
    fun shortcutIntentOpensItsService() {
        // An intent for the media shortcut; at launch it goes past home straight to 家庭流媒体.
        val intent = Shortcuts.buildIntent(ctx, "media")
        start(intent)
        compose.waitUntil(10_000) { !shown("NAS助手") && shown("家庭流媒体") }
        back()
        waitFor("NAS助手")
        // The same shortcut again, on the running activity
        controller.newIntent(intent)
        compose.waitUntil(10_000) { !shown("NAS助手") && shown("家庭流媒体") }
    }
}
