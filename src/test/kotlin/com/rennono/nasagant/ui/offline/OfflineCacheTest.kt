/*
 * Exercises the offline cache screen inside MainActivity. setUp writes five small files into the
 * app's external Download folder, records each through OfflineFiles and opens 更多功能 → 离线缓存. Tests
 * act on rows by focusing them and pressing right to reveal their actions, and click the last node
 * with a given label to answer dialogs. Results are checked on screen, on disk, in OfflineFiles
 * and in the intents that the shadow application records. Back goes to a showing dialog first,
 * otherwise to the activity.
 */
package com.rennono.nasagant.ui.offline

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.offline.OfflineFileEntry
import com.rennono.nasagant.offline.OfflineFiles
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.ui.main.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The offline cache (更多功能 → 离线缓存): folders and file actions with the remote, share, previews, APK install. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class OfflineCacheTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var dir: File

    /** Files as the web download leaves them on Android 9 and below (a path under the app's Download folder). */
    @Before fun setUp() {
        StubServers.start()
        // FileProvider keeps its roots in a static cache, while each Robolectric test has its own app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        val files = listOf("notes.txt" to "text/plain", "app.apk" to "application/vnd.android.package-archive",
            "movie.mp4" to "video/mp4", "pic2.png" to "image/png", "pic1.jpg" to "image/jpeg")
        // Each file holds its own name as text; times of 1000 + index run from 1000 for notes.txt
        // to 1004 for pic1.jpg.
        for ((i, f) in files.withIndex()) {
            val file = File(dir, f.first).apply { writeText(f.first) }
            OfflineFiles.record(ctx, OfflineFileEntry(file.absolutePath, f.first, f.second, 1000L + i, file.length()))
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.waitForIdle()
        click("更多功能"); click("离线缓存")
    }

    private fun click(text: String) {
        // When a label shows twice, as 删除 does once the confirm dialog is up, the last match is
        // clicked.
        compose.onAllNodesWithText(text).onLast().performClick()
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Focus the row and press → on the remote: its actions show. */
    private fun reveal(name: String) {
        compose.onNodeWithText(name).performSemanticsAction(SemanticsActions.RequestFocus)
        compose.onNodeWithText(name).performKeyInput { pressKey(Key.DirectionRight) }
    }

    private fun back() {
        // While a dialog is showing, the key goes to the dialog's window instead of the
        // activity's.
        val w = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: controller.get().window
        w.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        w.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        compose.waitForIdle()
    }

    /**
     * Depth-first search for the first view under v that is an instance of c.
     */
    private fun <T> find(v: View, c: Class<T>): T? =
        if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), c) } }

    @Test fun foldersRenameMoveDelete() {
        click("新建文件夹")
        compose.onNode(hasSetTextAction()).performTextReplacement("Docs")
        click("确定")
        // /Docs is the move target for the new folder, and the file then leaves the root list.
        reveal("notes.txt"); click("移动"); click("/Docs")
        assertFalse(shown("notes.txt"))

        click("Docs")
        reveal("notes.txt"); click("重命名")
        compose.onNode(hasSetTextAction()).performTextReplacement("todo.txt")
        click("确定")
        // The rename reaches the file on disk, not only the list.
        assertTrue(shown("todo.txt") && File(dir, "todo.txt").exists())
        // The up entry returns to the root list.
        click("..  返回上一级")

        reveal("Docs")
        // A folder's actions include no share.
        assertFalse(shown("分享"))
        click("删除")
        compose.onNodeWithText("确定删除文件夹「Docs」及其中的全部文件？").assertExists()
        // This 删除 is the dialog's confirm, the later of the two nodes.
        click("删除")
        assertFalse(shown("Docs") || File(dir, "todo.txt").exists())
        // Deleting the folder also removed the file inside it, leaving four of the five records.
        assertEquals(4, OfflineFiles.list(ctx).size)
    }

    @Test fun shareAndPreviewsAndInstall() {
        val app = shadowOf(controller.get().application)
        reveal("pic1.jpg"); click("分享")
        // The share comes wrapped in a chooser; its inner intent streams the file's content URI
        // from OfflineFiles.
        val share = app.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals(OfflineFiles.contentUri(ctx, OfflineFiles.list(ctx).first { it.name == "pic1.jpg" }),
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra(Intent.EXTRA_STREAM))

        click("pic1.jpg")
        // The viewer counts the two images and starts at the one clicked, so it shows 1/2.
        compose.onNodeWithText("1/2  pic1.jpg").assertExists()
        back()
        assertFalse(shown("1/2  pic1.jpg"))

        click("movie.mp4")
        // The video plays in a dialog, and the player of its PlayerView holds the media item.
        val player = find(ShadowDialog.getLatestDialog().window!!.decorView, PlayerView::class.java)!!.player!!
        // The item is the file's FileProvider content URI under the downloads path, not a file
        // path.
        assertEquals("content://com.rennono.nasagant.tv.fileprovider/downloads/movie.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        back()

        click("app.apk")
        compose.onNodeWithText("是否安装「app.apk」？").assertExists()
        click("安装")
        // Confirming starts an intent typed with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", app.nextStartedActivity.type)
    }
}
