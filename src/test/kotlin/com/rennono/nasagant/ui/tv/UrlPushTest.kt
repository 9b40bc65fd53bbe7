/*
 * Checks end to end that a pushed URL reaches the TV: an account is registered on the sync stub, a
 * phone context and the activity bind to the same code, the phone pushes, and the clock moves one
 * poll ahead. The sync host's handler is wrapped to record any plain-http request. webViews
 * gathers every WebView in the tree, and framesUntil advances frames in real time, for up to 15 s,
 * until a condition holds.
 */
package com.rennono.nasagant.ui.tv

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.net.TvUrlPush
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.stubs.SyncServer
import com.rennono.nasagant.ui.main.MainActivity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * A URL the phone pushes to its account opens on the TV bound to that account. The TV polls every 10 s; the test
 * moves the compose clock by hand, and effects resume on the test thread (a device resumes them on the main thread).
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class UrlPushTest {
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    @Before fun setUp() {
        StubServers.start()
        StubHosts.registerAll()
        // With autoAdvance off, the 10 s poll interval only passes when the test moves the clock.
        compose.mainClock.autoAdvance = false
    }

    /**
     * Collects every WebView depth-first, since the tree may hold more than one.
     */
    private fun webViews(v: View): List<WebView> = when (v) {
        is WebView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { webViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs frames until [cond] holds (network answers come on real threads). */
    private fun framesUntil(cond: () -> Boolean) {
        // The limit uses the wall clock, not the compose clock, because the answers arrive on real
        // threads; check throws "timed out" once it passes.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.mainClock.advanceTimeByFrame()
            // Sleeping between frames gives the network threads time to answer.
            Thread.sleep(10)
        }
    }

    @Test fun aUrlPushedToTheBoundAccountOpensInTheWebPageAtTheNextPoll() {
        val app: Context = ApplicationProvider.getApplicationContext()
        val plainHttp = java.util.concurrent.ConcurrentLinkedQueue<String>()
        val sync = StubServers.hosts.getValue("sync.example")
        // Wraps the handler that is already registered: the path of each non-secure request is
        // recorded, then the request goes on unchanged, so the final assertion can demand an empty
        // list.
        StubServers.hosts["sync.example"] = { r -> if (!r.secure) plainHttp += r.path; sync(r) }
        // nanoTime suffixes keep the account, the code and the URL distinct on every run.
        val h = "h" + System.nanoTime()
        // takeLast(10) fixes the code at 11 characters.
        val code = "C" + System.nanoTime().toString().takeLast(10)
        SyncServer.registerAccount(h, code)
        // Prefixes every preference file name with phone_, so the phone's settings stay apart from
        // the TV activity's in the same process.
        val phone = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                super.getSharedPreferences("phone_$name", mode)
        }
        Prefs.set(phone, "deviceUid", "phone-$h")
        // bind is suspending, so runBlocking is used; both sides must bind successfully before the
        // push.
        assertTrue(runBlocking { UniqueCode.bind(phone, code) }.ok)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(runBlocking { UniqueCode.bind(act, code) }.ok)
        val url = "http://video.example/watch?v=" + System.nanoTime()
        // A null result from pushToTv counts as a successful push.
        assertNull(runBlocking { TvUrlPush.pushToTv(phone, url) })
        // One full poll interval.
        compose.mainClock.advanceTimeBy(10_000)
        // Done once any WebView has loaded exactly the pushed URL.
        framesUntil { webViews(act.window.decorView).any { shadowOf(it).lastLoadedUrl == url } }
        assertEquals("收到手机推送的网址", ShadowToast.getTextOfLatestToast())
        // The account uid and the link travel over https only.
        assertEquals(listOf<String>(), plainHttp.toList())
    }
}
