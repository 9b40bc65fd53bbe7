/*
 * Drives the TV app's reminder-plan and push-message pages end to end under Robolectric. Every
 * network host is answered by the stub servers, and data is seeded straight into PushStub's
 * per-account maps. Each test binds a fresh account through SyncServer and UniqueCode.bind, then
 * opens a service from the home grid. It waits on compose text and checks the screen together with
 * stub state, scheduled alarms, toasts, notifications or the clipboard. The activity field is set
 * by open, so webView only works after open has run. The one test that moves the default time zone
 * relies on restoreZone to put it back.
 */
package com.rennono.nasagant.ui.push

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Toast
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.net.CjStore
import com.rennono.nasagant.net.UniqueCode
import com.rennono.nasagant.stubs.PushStub
import com.rennono.nasagant.ui.main.MainActivity
import com.rennono.nasagant.stubs.StubHosts
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.stubs.SyncServer
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Reminder plans (service 18), push messages (24) and the reminder alarm, through the replacement servers of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi", shadows = [MainLooperToast::class])
class PushJobsTest {
    /**
     * An empty rule: activities are built by Robolectric in open, and the rule only finds their
     * compose content for finders and waits.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test instance is made, so restoreZone can undo the Los Angeles zone set by
     * plansListedAddedDeletedWithAlarms.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Servers are started before hosts are routed to them, and both happen before any activity
     * begins talking to the network.
     */
    @Before fun setUp() {
        StubServers.start()
        StubHosts.registerAll()
        // The store lives as long as the process, which here outlasts one test.
        CjStore.entries.forEach { CjStore.remove(it) }
    }

    /**
     * Runs even when a test fails, so a later test in the same process never starts in the changed
     * zone.
     */
    @After fun restoreZone() = TimeZone.setDefault(zone)

    /** A HarmonyOS account, and this TV bound to it by its identity code as 「账号绑定」 does; returns its harmonyUid. */
    private fun bindAccount(): String {
        // nanoTime makes the uid and code differ per call, so accounts left in the shared stubs by
        // earlier tests never collide; the code is "C" plus the last 10 digits.
        val h = "h" + System.nanoTime()
        val code = "C" + System.nanoTime().toString().takeLast(10)
        SyncServer.registerAccount(h, code)
        // runBlocking makes the bind finish before any UI starts; a result that is not ok stops
        // the test here.
        assertTrue(runBlocking { UniqueCode.bind(app, code) }.ok)
        return h
    }

    private lateinit var activity: MainActivity

    /** From the TV home: 更多功能, then the service's tile. */
    private fun open(service: Int) {
        // setup() takes the activity to resumed, so its compose content exists before the finders
        // run.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText("更多功能").performClick()
        // The tile label comes from Services by id; !! fails the test at once for an unknown id.
        val label = Services.byId(service)!!.label
        // Scrolls first, because a tile outside the grid's visible part has no node to click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
    }

    /**
     * Depth-first walk of the view tree that returns the first WebView found, or null if there is
     * none; used to read the URL the app loaded.
     */
    private fun webView(v: View = activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /**
     * Polls for up to 15 s; with substring set, the text may be part of a longer label.
     */
    private fun waitText(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * A daily plan in the shape PushStub stores, with empty content, weekdays and fireDate, so
     * only id, title and time vary.
     */
    private fun plan(id: Int, title: String, time: String) = JSONObject().put("id", id).put("title", title).put("content", "")
        .put("time", time).put("cycleType", "daily").put("weekdays", "").put("fireDate", "")

    /**
     * A getter, so each check sees the alarms as they stand at that moment.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Test fun plansListedAddedDeletedWithAlarms() {
        // West of UTC: the picked day must not turn into the day before.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"))
        val h = bindAccount()
        // Seeded before open, so the page's first load lists the plan and the app schedules
        // exactly one alarm for it.
        PushStub.plans.getOrPut(h) { java.util.concurrent.CopyOnWriteArrayList() }.add(plan(900, "喝水", "09:30"))
        open(18)
        waitText("喝水")
        assertEquals(1, alarms.size)

        compose.onNodeWithText("添加消息提醒").performClick()
        // The title field is found by its prefilled "NAS助手"; this plan becomes "吃药", while the two
        // later plans keep the default title.
        compose.onNode(hasSetTextAction() and hasText("NAS助手")).performTextReplacement("吃药")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitText("吃药")
        waitGone("保存")

        compose.onNodeWithText("添加消息提醒").performClick()
        compose.onNodeWithText("每周").performClick()
        waitText("周一")
        compose.onNodeWithText("周一").performClick()
        compose.onNodeWithText("周三").performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // Monday and Wednesday with the default time are shown as "每周一、三 08:00"; the stub is
        // expected to store weekdays as "1,3".
        waitText("每周一、三 08:00")
        waitGone("保存")

        compose.onNodeWithText("添加消息提醒").performClick()
        compose.onNodeWithText("单次").performClick()
        compose.onNodeWithText("选择日期", substring = true).performClick()
        // The month is moved ahead before picking, so the 15th chosen is in the future whatever
        // today's date is.
        compose.onNodeWithContentDescription("Change to next month").performClick()
        // The day cell is matched by a fragment of its accessible date text.
        compose.onNode(hasText(" 15, ", substring = true)).performClick()
        compose.onNodeWithText("确定").performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // The expected trigger: the 15th of next month at the default 08:00 in the Los Angeles
        // zone.
        val day = Calendar.getInstance().apply { add(Calendar.MONTH, 1); set(Calendar.DAY_OF_MONTH, 15); set(Calendar.HOUR_OF_DAY, 8)
            set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val fireDate = dateKey(day)
        waitText("单次 $fireDate 08:00")

        // Keys each stored plan by cycle type and title; two plans sharing a key would merge and
        // fail the set check.
        val saved = PushStub.plans.getValue(h).associate { it.getString("cycleType") + ":" + it.getString("title") to it }
        assertEquals(setOf("daily:喝水", "daily:吃药", "weekly:NAS助手", "once:NAS助手"), saved.keys)
        assertEquals("1,3", saved.getValue("weekly:NAS助手").getString("weekdays"))
        assertEquals(fireDate, saved.getValue("once:NAS助手").getString("fireDate"))
        // One alarm per plan: the seeded one plus the three added.
        assertEquals(4, alarms.size)
        // An exact millisecond match shows the one-off plan fires at 08:00 local time on the
        // picked day, not a day earlier.
        assertTrue(alarms.any { it.triggerAtMs == day.timeInMillis })

        // The first "删除" belongs to the seeded plan, as the confirmation text checked next names
        // "喝水".
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.onNodeWithText("确定删除“喝水”吗？").assertExists()
        // The last "删除" node is taken to be the dialog's confirm button.
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitGone("喝水")
        // Four plans minus the one deleted.
        assertEquals(3, PushStub.plans.getValue(h).size)
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
    }

    @Test fun withoutBoundAccountPlansAskForBinding() {
        // No bindAccount here, so the page has no account to load plans for.
        open(18)
        waitText("绑定鸿蒙账号后可管理提醒计划")
        compose.onNodeWithText("添加消息提醒").assertDoesNotExist()
    }

    @Test fun alarmForAPlanShowsItsNotification() {
        val h = bindAccount()
        PushStub.plans.getOrPut(h) { java.util.concurrent.CopyOnWriteArrayList() }.add(plan(901, "吃药", "07:15"))
        open(18)
        waitText("吃药")
        // single() also asserts that exactly one alarm was scheduled.
        val first = alarms.single()
        // The alarm manager lets go of an alarm once it fires.
        app.getSystemService(AlarmManager::class.java)!!.cancel(first.operation!!)
        // Delivers the PendingIntent as a firing alarm would; idleMainLooper then runs the
        // receiver and whatever it posts to the main thread.
        first.operation!!.send()
        ShadowLooper.idleMainLooper()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("吃药", shadowOf(n).contentTitle)
        // Rescheduled: the plan's next alarm is set again.
        assertEquals(first.triggerAtMs, alarms.single().triggerAtMs)
    }

    /**
     * The app is expected to show this raw message as the decoded text below; only that outcome is
     * checked.
     */
    private val cj = "CJ网站验证码_test_43889452929"
    private val decoded = "云帆客户提交验证码：13800138000"

    @Test fun messagesNewestFirstWithCardsClubLinkAndApi() {
        val h = bindAccount()
        // Push times are in seconds; the messages are 300, 200 and 100 s old, so the forum reply
        // is newest and "你好" oldest.
        val now = System.currentTimeMillis() / 1000
        PushStub.pushMessage(h, "你好", now - 300)
        PushStub.pushMessage(h, cj, now - 200)
        PushStub.pushMessage(h, "论坛新回复:id:42", now - 100)
        open(24)
        waitText(decoded)
        // The decoded card is expected between the forum reply and the raw message it came from;
        // each node's top edge is read from its bounds in root.
        val tops = listOf("论坛新回复:id:42", decoded, cj, "你好").map {
            compose.onNode(hasText(it, substring = true)).fetchSemanticsNode().boundsInRoot.top
        }
        // Tops that are already ascending mean the on-screen order matches the newest-first list.
        assertEquals(tops.sorted(), tops)

        // "直达" opens the club page for the forum reply's id 42, with the TV's code as user.
        compose.onNodeWithText("直达").performClick()
        compose.waitUntil(15_000) { webView()?.let { shadowOf(it).lastLoadedUrl } != null }
        assertEquals("http://club.example/club/view.php?id=42&user=${UniqueCode.currentCode(app)}", shadowOf(webView()!!).lastLoadedUrl)
        // Back leaves the web page, and the message list must come back with the decoded card.
        activity.onBackPressedDispatcher.onBackPressed()

        waitText(decoded)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("查看 API"))
        compose.onNodeWithText("查看 API").performClick()
        // Built from the current code, with the literal placeholder text as message.
        val url = "https://push.example/hw_auth/pushself.php?code=${UniqueCode.currentCode(app)}&message=消息内容"
        waitText(url, substring = true)
        // The last "复制" is taken to be the one in the API dialog.
        compose.onAllNodesWithText("复制").onLast().performClick()
        assertEquals(url, clip())
    }

    @Test fun messageCopiedStoredAndDeleted() {
        val h = bindAccount()
        val now = System.currentTimeMillis() / 1000
        // Keeps this message's id so it can later be removed from the stub without the app
        // knowing.
        val gone = PushStub.pushMessage(h, "已在别处删除", now - 400)
        PushStub.pushMessage(h, "你好", now - 300)
        PushStub.pushMessage(h, cj, now - 200)
        open(24)
        waitText(decoded)
        // The card is dropped, then the message copied again: decoded, stored and shown again.
        compose.onNode(hasText("删除") and hasParent(hasText(decoded, substring = true))).performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitGone(decoded)
        // Copying the raw message makes the app decode and store it again, which the
        // KEY_CJ_DECODED check below confirms.
        compose.onNode(hasText("复制") and hasParent(hasText(cj))).performClick()
        waitText(decoded)
        assertEquals(cj, clip())
        assertTrue(Prefs.get(app, Prefs.KEY_CJ_DECODED, "").contains("13800138000"))

        compose.onNode(hasText("删除") and hasParent(hasText("你好"))).performClick()
        compose.onNodeWithText("确定删除这条消息吗？").assertExists()
        compose.onAllNodesWithText("删除").onLast().performClick()
        waitGone("你好")
        // Checked on the stub, so the delete reached the server rather than only the screen.
        assertTrue(PushStub.messages.getValue(h).none { it.getString("message") == "你好" })

        // Deleted on the server meanwhile: the delete fails, the message stays and the user is told.
        PushStub.messages.getValue(h).removeIf { it.getLong("id") == gone }
        compose.onNode(hasText("删除") and hasParent(hasText("已在别处删除"))).performClick()
        compose.onAllNodesWithText("删除").onLast().performClick()
        // The toast comes after the failed request, so it is polled for.
        compose.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "删除失败，请检查网络" }
        compose.onNodeWithText("已在别处删除").assertExists()
    }

    /**
     * Text of the first item in the current clip; !! fails the test if nothing was copied.
     */
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
}

/**
 * Under the compose test rule a coroutine resumes on the IO thread after withContext, where a Toast finds no looper;
 * on a device it resumes on the main thread. The toast gets the main looper here.
 */
@Implements(Toast::class)
class MainLooperToast : ShadowToast() {
    /**
     * The Toast being constructed, so its real constructor can be run with the chosen looper.
     */
    @RealObject lateinit var real: Toast

    /**
     * Replaces Toast(Context, Looper): a null looper becomes the main one, while a given looper is
     * passed through unchanged.
     */
    @Implementation
    fun __constructor__(context: Context, looper: Looper?) {
        Shadow.invokeConstructor(Toast::class.java, real, ClassParameter.from(Context::class.java, context),
            ClassParameter.from(Looper::class.java, looper ?: Looper.getMainLooper()))
    }
}
