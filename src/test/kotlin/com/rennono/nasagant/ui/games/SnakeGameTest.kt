/*
 * Drives the snake screen inside MainActivity under Robolectric: tests open it from the games list
 * and play it with remote keys, the on-screen pad, swipes and the hold button. They check the
 * visible texts and the JSON game that the screen leaves in Prefs. The save helper seeds that same
 * JSON before opening, so a test can start from a known board, score and 320 ms tick. Every open
 * takes the compose clock off auto-advance, so all later time is moved by hand, and leave hands
 * the clock back.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.swipe
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.ui.main.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** 贪吃蛇：从首页「更多功能 → 小游戏 → 贪吃蛇」进入，遥控器按键与屏幕按钮操作，时间由测试时钟推进。 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class SnakeGameTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var act: MainActivity

    @Before fun setUp() {
        StubServers.start()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** A game as the screen saves it: head first, heading right. */
    private fun save(body: String, food: String, score: Int = 0) = Prefs.set(act, "snakeSavedGame",
        """{"body":[$body],"food":[$food],"score":$score,"interval":320,"dirX":1,"dirY":0}""")

    /**
     * Reads back the game the screen last stored, under the same key that save writes.
     */
    private fun saved() = JSONObject(Prefs.get(act, "snakeSavedGame", ""))

    private fun openSnake(fromHome: Boolean = true) {
        if (fromHome) {
            compose.onNodeWithText("更多功能").performClick()
            compose.onNodeWithText("小游戏").performClick()
        }
        // Lets the menus settle while the clock still moves on its own, before auto-advance is
        // switched off below.
        compose.waitForIdle()
        // The food pulses for ever, so the clock only moves when the test moves it.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("贪吃蛇").performClick()
        // One second moved by hand lets the snake screen open, since nothing else moves the clock
        // now.
        compose.mainClock.advanceTimeBy(1000)
    }

    private fun leave() {
        compose.onNodeWithText("‹ 返回").performClick()
        compose.mainClock.advanceTimeBy(1000)
        // Handed back so that later idle waits, such as the next openSnake's, run with a clock
        // that moves on its own.
        compose.mainClock.autoAdvance = true
    }

    private fun press(key: Key) {
        compose.onRoot().performKeyInput { pressKey(key) }
        // 20 ms lets the key land while staying far under one 320 ms tick, so no move happens
        // inside press.
        compose.mainClock.advanceTimeBy(20)
    }

    /** The on-screen pad: the clickable nodes without a label, in the order up, left, down, right. */
    private fun pad(i: Int) = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no label") {
        SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
    })[i]

    @Test fun startsTurnsWithRemoteAndPadAndALeftGameIsRestoredPaused() {
        openSnake()
        compose.onNodeWithText("经典贪吃蛇").assertExists()
        press(Key.DirectionCenter)                      // head (9,13) heading right
        compose.onNodeWithText("经典贪吃蛇").assertDoesNotExist()
        press(Key.DirectionUp)
        compose.mainClock.advanceTimeBy(320)            // (9,12)
        pad(3).performClick()                           // right
        compose.mainClock.advanceTimeBy(320)            // (10,12)
        leave()
        // The head moved up to y 12, then the pad turned it right, so the stored heading is dirX
        // 1.
        val left = saved()
        assertEquals(12, left.getJSONArray("body").getJSONObject(0).getInt("y"))
        assertEquals(1, left.getInt("dirX"))

        // Opened again from the games list, where leave returned; a left game comes back paused
        // instead of at the start prompt.
        openSnake(fromHome = false)
        compose.onNodeWithText("已暂停").assertExists()
        compose.mainClock.advanceTimeBy(3000)
        leave()
        // Three seconds while paused must leave the stored game exactly as it was.
        assertEquals(left.toString(), saved().toString())
    }

    @Test fun eatsScoresAndSpeedsUpWhileTheButtonIsHeld() {
        save("""{"x":5,"y":5},{"x":4,"y":5},{"x":3,"y":5}""", "7,5")
        openSnake()
        // The first 继续 node resumes the seeded game: head at (5,5) heading right, food at (7,5).
        compose.onAllNodes(hasText("继续"))[0].performClick()
        compose.mainClock.advanceTimeBy(20)
        // Held, the tick is 160 ms: the food two cells ahead is eaten within 340 ms.
        compose.onNodeWithText("加速").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(340)
        // Two 160 ms ticks, 320 ms in all, bring the head onto (7,5) inside the 340 ms.
        compose.onNodeWithText("得分 10").assertExists()
        compose.onNodeWithText("加速").performTouchInput { up() }
        press(Key.Enter)
        leave()
        // Eating one food took the stored interval from 320 to 312 and the body from 3 cells to 4.
        assertEquals(312, saved().getInt("interval"))
        assertEquals(4, saved().getJSONArray("body").length())
    }

    @Test fun eachSwipeOnTheBoardTurnsOnce() {
        openSnake()
        // Centre of the board, read from the start text before the game begins; both swipes start
        // there.
        val c = compose.onNodeWithText("经典贪吃蛇").fetchSemanticsNode().boundsInRoot.center
        press(Key.DirectionCenter)
        compose.onRoot().performTouchInput { swipe(c, c + Offset(0f, -150f)) }    // up
        compose.mainClock.advanceTimeBy(320)
        compose.onRoot().performTouchInput { swipe(c, c + Offset(-150f, 0f)) }    // a new drag: left
        compose.mainClock.advanceTimeBy(320)
        leave()
        // Up and then left ends with heading (-1, 0), one turn per drag.
        assertEquals(-1, saved().getInt("dirX"))
        assertEquals(0, saved().getInt("dirY"))
    }

    @Test fun pausesAndResumes() {
        save("""{"x":5,"y":5},{"x":4,"y":5},{"x":3,"y":5}""", "6,5")
        openSnake()
        press(Key.DirectionCenter)
        // The presses are 20 ms apart, under the 320 ms tick, so the food one cell ahead at (6,5)
        // is still uneaten when the pause shows.
        press(Key.DirectionCenter)
        compose.onNodeWithText("已暂停").assertExists()
        compose.mainClock.advanceTimeBy(2000)
        // Score stays 0 through 2000 ms of pause.
        compose.onNodeWithText("得分 0").assertExists()
        compose.onAllNodes(hasText("继续"))[0].performClick()
        // 340 ms covers one 320 ms tick, enough to reach the food next to the head.
        compose.mainClock.advanceTimeBy(340)
        compose.onNodeWithText("得分 10").assertExists()
    }

    @Test fun endsOnAWallAndKeepsTheBestScore() {
        Prefs.set(act, "snakeBestScore", "20")
        save("""{"x":18,"y":5},{"x":17,"y":5},{"x":16,"y":5}""", "0,0", score = 30)
        openSnake()
        compose.onNodeWithText("最高 20").assertExists()
        press(Key.DirectionCenter)
        // Head at (18,5) heading right; 700 ms spans two 320 ms ticks, and the run ends on the
        // wall with score 30, above the stored best of 20.
        compose.mainClock.advanceTimeBy(700)
        compose.onNodeWithText("本局得分 30，最高纪录 30").assertExists()
        compose.onNodeWithText("知道了").performClick()
        compose.mainClock.advanceTimeBy(100)
        leave()
        // The best score is raised to 30 and the ended game no longer reads back as stored.
        assertEquals("30", Prefs.get(act, "snakeBestScore", ""))
        assertEquals("", Prefs.get(act, "snakeSavedGame", "x"))

        // A fresh open shows the new best and the start prompt, not a restored game.
        openSnake(fromHome = false)
        compose.onNodeWithText("最高 30").assertExists()
        compose.onNodeWithText("经典贪吃蛇").assertExists()
    }
}
