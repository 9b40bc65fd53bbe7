/*
 * Covers pairing a TV with a phone, the Mine page, feedback, the club page and the reward switch.
 * The phone is simulated in the same process by a ContextWrapper whose preference files get a
 * "phone_" prefix. Servers start once per class, and tests reroute hosts by replacing or removing
 * entries in StubServers.hosts, restoring them within the test. Phone-side calls go straight to
 * the net helpers through runBlocking, while TV-side steps run through MainActivity and compose
 * text waits. Results are checked in both sets of preferences and in stub state.
 */
package com.rennono.nasagant.ui.tv

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.ProfileSync
import com.rennono.nasagant.net.SettingsSync
import com.rennono.nasagant.net.Reward
import com.rennono.nasagant.net.TvPair
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.stubs.FeedbackServer
import com.rennono.nasagant.stubs.NasagentSite
import com.rennono.nasagant.stubs.StubAccounts
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.stubs.SyncServer
import com.rennono.nasagant.stubs.TvPairRelay
import com.rennono.nasagant.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Pairing, Mine, feedback, club and the reward switch, through the replacement servers of stubs/. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class AccountJobsTest {
    /**
     * Lets the pairing test step the main clock by hand with advanceTimeBy.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    companion object {
        // Before the Application is made: App.onCreate reads the reward switch.
        @BeforeClass @JvmStatic fun servers() {
            StubServers.start()
            StubHosts.registerAll()
            // Resets the counter, so appStartReadsTheRewardSwitch counts only reads made in this
            // class.
            NasagentSite.rewardReads.set(0)
        }
    }

    private val app: Context get() = ApplicationProvider.getApplicationContext()

    /** The phone app: its own preferences and device uid, same process. */
    private fun phone(uid: String) = object : ContextWrapper(app) {
        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("phone_$name", mode)
    }.also { Prefs.set(it, "deviceUid", uid) }

    /** A HarmonyOS account and a phone bound to it. */
    private fun boundPhone(): Pair<Context, String> {
        // nanoTime keeps each account and code unique across tests that share the stubs.
        val h = "h" + System.nanoTime()
        val code = "C" + System.nanoTime().toString().takeLast(10)
        SyncServer.registerAccount(h, code)
        val p = phone("phone-$h")
        // Binds the phone, not the TV; the TV is expected to gain the account through pairing.
        assertTrue(runBlocking { UniqueCode.bind(p, code) }.ok)
        return p to code
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The pair code shown on screen. */
    private fun shownPair(): String {
        waitText("配对码：", substring = true)
        // Takes the first node with the label; the code is the text after "配对码：".
        val t = compose.onAllNodes(hasText("配对码：", substring = true)).fetchSemanticsNodes().first()
        return t.config[SemanticsProperties.Text].first().text.substringAfter("配对码：")
    }

    /**
     * Collects every WebView in the tree rather than the first, so any of them may satisfy the
     * condition.
     */
    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * True once any WebView's last loaded URL satisfies cond; a WebView with no URL yet never
     * matches.
     */
    private fun waitLoaded(act: MainActivity, cond: (String) -> Boolean) = compose.waitUntil(15_000) {
        webViews(act.window.decorView).any { shadowOf(it).lastLoadedUrl?.let(cond) == true }
    }

    @Test fun qrPairingSavesThePhoneSettingsAndMineShowsTheNickname() {
        // A concurrent queue, because the wrapped handler may be called from a server thread.
        val plainHttp = java.util.concurrent.ConcurrentLinkedQueue<String>()
        val relay = StubServers.hosts.getValue("tvpair-host.example")
        // Wraps the relay's handler to record the path of each non-secure request, then passes
        // every request on unchanged.
        StubServers.hosts["tvpair-host.example"] = { r -> if (!r.secure) plainHttp += r.path; relay(r) }
        val (p, _) = boundPhone()
        Prefs.set(p, "serverUrl", "http://nas.example:801/upload")
        Prefs.set(p, "webdavUrl", "http://nas.example:801/webdav")
        Prefs.set(p, "jellyfinUrl", "http://jf.example:8096")
        Prefs.set(p, "navLinks", """[{"name":"NAS","url":"http://nas.example:5000"}]""")
        // A 64×64 avatar and a nickname are saved on the phone, so they travel with the pair push.
        runBlocking { ProfileSync.saveProfile(p, Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), "客厅的小明") }
        start()
        compose.onNodeWithText("扫码配对").performClick()
        val pair = shownPair()
        // The push is expected to return null when it succeeds.
        assertNull(runBlocking { TvPair.push(p, pair) })
        waitText("配对成功，正在进入…")
        // Steps the main clock 2 s past the success message before going to Mine.
        compose.mainClock.advanceTimeBy(2_000)
        compose.onNodeWithText("我的").performClick()
        waitText("客厅的小明")
        compose.onNodeWithText("服务器已配置").assertExists()
        assertEquals("http://nas.example:801/upload", Prefs.serverUrl(app))
        assertEquals("http://nas.example:801/webdav", Prefs.get(app, "webdavUrl", ""))
        assertEquals("http://jf.example:8096", Prefs.jellyfinUrl(app))
        assertEquals("""[{"name":"NAS","url":"http://nas.example:5000"}]""", Prefs.get(app, "navLinks", ""))
        assertTrue(ProfileSync.avatarForPairPush(p).isNotEmpty())
        // The TV must hold the same avatar data as the phone.
        assertEquals(ProfileSync.avatarForPairPush(p), ProfileSync.avatarForPairPush(app))
        // The phone's account came with the push: the TV is bound to it now.
        assertEquals(Prefs.get(p, "harmonyUid", ""), StubAccounts.boundTo[UniqueCode.deviceUid(app)])
        // The account and server settings travel over https only.
        assertEquals(listOf<String>(), plainHttp.toList())
    }

    @Test fun aFreshAccountsFirstSettingsPushCarriesTheHomeGrid() {
        val (p, _) = boundPhone()
        // Grid order and hidden ids are set on the phone, then read back from the server after the
        // first push.
        Prefs.setGridOrder(p, listOf(3, 1, 2))
        Prefs.set(p, Prefs.KEY_HIDDEN_IDS, "22,29")
        assertTrue(runBlocking { SettingsSync.pushSettings(p) })
        val data = runBlocking { SettingsSync.pullData(p) }!!
        assertEquals("3,1,2", data.getString("gridOrder"))
        assertEquals("22,29", data.getString("hiddenGridIds"))
    }

    @Test fun aFailedOrExpiredPairShowsItsMessageAndRetryGetsANewCode() {
        // With the relay host unrouted, fetching a pair code fails.
        StubServers.hosts.remove("tvpair-host.example")
        start()
        compose.onNodeWithText("扫码配对").performClick()
        waitText("配对码获取失败，请检查网络后重试")
        StubHosts.registerAll()
        compose.onNodeWithText("重试").performClick()
        val first = shownPair()
        // Shifting the relay's clock past the TTL makes the shown code expire; the finally block
        // restores it even if the wait fails.
        TvPairRelay.now = { System.currentTimeMillis() + TvPairRelay.TTL_MS + 1 }
        try {
            waitText("配对码已过期，请重新生成")
        } finally {
            TvPairRelay.now = System::currentTimeMillis
        }
        compose.onNodeWithText("重新生成").performClick()
        // runCatching covers the moment while regenerating when no code is shown and shownPair's
        // wait fails.
        compose.waitUntil(15_000) { runCatching { shownPair() != first }.getOrDefault(false) }
        assertEquals(0, compose.onAllNodesWithText("配对码已过期，请重新生成").fetchSemanticsNodes().size)
    }

    @Test fun feedbackIsSentAndRefusedWithoutTextOrWhenUnreachable() {
        start()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("意见反馈").performClick()
        waitText("立即提交")
        // Counted first, because received is shared by every test in the process.
        val before = FeedbackServer.received.size
        compose.onNodeWithText("立即提交").performClick()
        // Empty content is refused before any request is sent.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("请输入手机号码或微信").performTextInput("13800138000")
        compose.onNodeWithText("请输入反馈内容").performTextInput("播放 4K 视频卡顿/掉帧")
        // remove returns the handler, so it can be put back for the successful retry.
        val service = StubServers.hosts.remove("api.feedback.example")!!
        compose.onNodeWithText("立即提交").performClick()
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "提交失败，请检查网络" }
        assertEquals(0, compose.onAllNodesWithText("提交成功，请等待作者回复").fetchSemanticsNodes().size)
        StubServers.hosts["api.feedback.example"] = service
        compose.onNodeWithText("立即提交").performClick()
        waitText("提交成功，请等待作者回复")
        // drop plus single: exactly one new feedback arrived, from the successful submit.
        val f = FeedbackServer.received.drop(before).single()
        assertEquals("播放 4K 视频卡顿/掉帧", f.content)
        assertEquals("13800138000", f.contact)
    }

    @Test fun clubOpensWithTheDeviceCode() {
        val act = start()
        compose.onNodeWithText("更多功能").performClick()
        compose.onNodeWithText("沙龙").performClick()
        // The code SyncServer expects for this TV's device uid.
        val code = SyncServer.pushCode(UniqueCode.deviceUid(act))
        waitLoaded(act) { it.startsWith("http://portal.example/club/?user=$code&") }
    }

    @Test fun appStartReadsTheRewardSwitch() {
        start()
        // Both the read counter and the enabled flag must show that the switch was read.
        compose.waitUntil(15_000) { NasagentSite.rewardReads.get() > 0 && Reward.enabled }
    }
}
