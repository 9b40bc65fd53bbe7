/*
 * Drives MainActivity against a NasStub serving a fresh temp folder at nas.example and a
 * StubMediaStore registered as the media provider. setUp clears the shared download task list and
 * saves a single nav link to the stub, so openNasPage can reach the page in three clicks and
 * return its WebView. The tests then fire the WebView's download listener by hand and follow the
 * confirm dialog, the task list, the MediaStore row, the offline cache list and the install
 * intent. The helpers click the last matching node, test for text without failing, send back-key
 * pairs and search the view tree.
 */
package com.rennono.nasagant.ui.web

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.NavLink
import com.rennono.nasagant.data.NavLinks
import com.rennono.nasagant.offline.OfflineFiles
import com.rennono.nasagant.stubs.NasStub
import com.rennono.nasagant.stubs.StubMediaStore
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.ui.main.MainActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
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

/** A web page from the NAS导航 route, its downloads (asked, tracked, saved, listed offline) and the APK install offer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class WebJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var media: StubMediaStore
    /**
     * A new temp folder per instance; JUnit builds one instance per test, so each test gets its
     * own NAS.
     */
    private val nasRoot: File = Files.createTempDirectory("nas").toFile()
    /**
     * Built directly rather than through NasStub.start, so setUp registers nas::handle itself; the
     * default token gives it a key.
     */
    private val nas = NasStub(nasRoot)

    @Before fun setUp() {
        StubServers.start()
        StubServers.hosts["nas.example"] = nas::handle
        // Registers the stub under the authority "media", so the app's MediaStore writes land in
        // it and media.rows and media.bytes can read them back.
        media = Robolectric.setupContentProvider(StubMediaStore::class.java, "media")
        // tasks is shared object state and is cleared so single() later sees only this test's
        // download.
        WebDownloadTasks.tasks.clear()
        // The single link that openNasPage clicks by its title.
        NavLinks.save(ctx, listOf(NavLink("NAS首页", "http://nas.example:801/")))
    }

    /** Clicks the last node with this text (a dialog's button sits after the row that opened it). */
    private fun click(text: String) {
        compose.onAllNodesWithText(text).onLast().performClick()
        // Waiting for idle lets the recomposition after the click settle before the next lookup.
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun back() {
        val a = controller.get()
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        compose.waitForIdle()
    }

    /**
     * The first WebView found depth-first, or null while no web route is shown.
     */
    private fun webView(v: View = controller.get().window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Home → 更多功能 → NAS导航 → the link: the page opens in the web route. */
    private fun openNasPage(): WebView {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        click("更多功能"); click("NAS导航"); click("NAS首页")
        // The WebView appears only once the web route has composed, so the test waits for it.
        compose.waitUntil(10_000) { webView() != null }
        // The page must load the link's URL unchanged.
        assertEquals("http://nas.example:801/", shadowOf(webView()!!).lastLoadedUrl)
        return webView()!!
    }

    @Test fun webPageOpensAndBackLeaves() {
        openNasPage()
        compose.onNodeWithText("任务").assertExists()
        back()
        // Back must leave the web route and show the nav link list again.
        compose.waitUntil(5_000) { webView() == null && shown("NAS首页") }
    }

    @Test fun pageDownloadAsksRunsAndLandsInOfflineCache() {
        // 300 000 bytes in a repeating 0 to 12 pattern, so a truncated or reordered copy fails
        // assertArrayEquals.
        val bytes = ByteArray(300_000) { (it % 13).toByte() }
        File(nasRoot, "report Q3.zip").writeBytes(bytes)
        val page = openNasPage()
        // The URL encodes the space as %20, and the content disposition carries the file name the
        // dialog must show.
        shadowOf(page).downloadListener.onDownloadStart(
            "http://nas.example:801/report%20Q3.zip", "UA", "attachment; filename=\"report Q3.zip\"", "application/zip", bytes.size.toLong(),
        )
        compose.onNodeWithText("是否下载文件：report Q3.zip").assertExists()
        click("下载")
        // Status 1 is taken as finished; single() also fails if more than one task exists.
        compose.waitUntil(10_000) { WebDownloadTasks.tasks.single().status == 1 }
        click("已下载")
        compose.onNodeWithText("report Q3.zip").assertExists()
        compose.onNodeWithText("已完成").assertExists()
        click("关闭")
        val entry = OfflineFiles.list(ctx).single()
        // The offline entry's uri points into the stub media store, whose stored bytes must equal
        // the NAS file.
        assertArrayEquals(bytes, media.bytes(Uri.parse(entry.uri)))
        assertEquals("report Q3.zip", media.rows.values.single().values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

        // Three backs retrace home → 更多功能 → NAS导航 → page, returning to the home screen.
        back(); back(); back()
        click("更多功能"); click("离线缓存")
        compose.onNodeWithText("report Q3.zip").assertExists()
    }

    @Test fun apkDownloadOffersInstall() {
        File(nasRoot, "app-release.apk").writeBytes(ByteArray(4096) { 1 })
        val page = openNasPage()
        // The URL carries path and key as NasStub's /download needs, with no content disposition,
        // so the asserted name has to come from the URL.
        shadowOf(page).downloadListener.onDownloadStart("http://nas.example:801/download?path=app-release.apk&key=${nas.key}", "UA", null, "application/octet-stream", 4096)
        click("下载")
        compose.waitUntil(10_000) { shown("已下载app-release.apk，是否立即安装？") }
        click("安装")
        // nextStartedActivity takes the intent the shadow application recorded for the install.
        val intent = shadowOf(controller.get().application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The install intent points at the same uri that the offline list holds.
        assertEquals(OfflineFiles.list(ctx).single().uri, intent.data.toString())
    }
}
