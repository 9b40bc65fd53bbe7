/*
 * Plays the spider solitaire screen inside MainActivity under Robolectric, reaching it through the
 * home menus. Boards are written straight into Prefs in the screen's own saved-game JSON through
 * c, run and save, so each test knows every card. saved reads back what the screen stored on
 * leaving. Moves are made by drag, tap, remote keys and toolbar buttons, and are checked against
 * the on-screen texts, toasts and stored piles. at finds a card by the centre of its rank text,
 * and an index picks among repeated ranks.
 */
package com.rennono.nasagant.ui.games

import android.media.MediaPlayer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.stubs.StubServers
import com.rennono.nasagant.ui.main.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** 蜘蛛接龙：从首页「更多功能 → 小游戏 → 蜘蛛接龙」进入；牌局经游戏自己的存档格式摆好。 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class SpiderGameTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var act: MainActivity

    @Before fun setUp() {
        StubServers.start()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** suit 0..3 (♠♥♣♦), rank 1..13 */
    private fun c(suit: Int, rank: Int, up: Boolean = true) =
        JSONObject().put("suit", suit).put("rank", rank).put("faceUp", up)

    /**
     * A face-up run of one suit in pile order; run(0, 7 downTo 5) gives ♠7, ♠6, ♠5.
     */
    private fun run(suit: Int, ranks: IntProgression) = ranks.map { c(suit, it) }

    /**
     * Piles past those given are empty, up to ten. The stock is made of that many face-down ♣A
     * cards, and completedSuits holds that many zeros. Score starts at 500 and moves at 0.
     */
    private fun save(vararg piles: List<JSONObject>, stock: Int = 0, deals: Int = 0, completed: Int = 0) =
        Prefs.set(act, "spiderSavedGame", JSONObject().put("suitsCount", 4)
            .put("piles", JSONArray(List(10) { JSONArray(piles.getOrElse(it) { emptyList() }) }))
            .put("stock", JSONArray(List(stock) { c(2, 1, false) })).put("stockDeals", deals)
            .put("completedSuits", JSONArray(List(completed) { 0 })).put("score", 500).put("moves", 0).toString())

    private fun saved() = JSONObject(Prefs.get(act, "spiderSavedGame", ""))

    private fun openSpider(fromHome: Boolean = true) {
        if (fromHome) {
            compose.onNodeWithText("更多功能").performClick()
            compose.onNodeWithText("小游戏").performClick()
        }
        compose.onNodeWithText("蜘蛛接龙").performClick()
        compose.waitForIdle()
    }

    private fun leave() {
        compose.onNodeWithText("‹ 返回").performClick()
        compose.waitForIdle()
    }

    /**
     * Centre of the i-th node showing this text, in root coordinates, used as a touch target.
     */
    private fun at(text: String, i: Int = 0) = compose.onAllNodesWithText(text)[i].fetchSemanticsNode().boundsInRoot.center

    /**
     * The first 20 px step starts the drag; the card then moves sideways to toX at the same height
     * before release.
     */
    private fun drag(from: Offset, toX: Float) = compose.onRoot().performTouchInput {
        down(from); moveTo(from + Offset(20f, 0f)); moveTo(Offset(toX, from.y)); up()
    }

    private fun press(key: Key) {
        compose.onRoot().performKeyInput { pressKey(key) }
        compose.waitForIdle()
    }

    /**
     * 新局 first, then the clickable 新游戏 node rather than a title with the same text, then the
     * chosen level.
     */
    private fun newGame(level: String) {
        compose.onNodeWithText("新局").performClick()
        compose.onNode(hasText("新游戏") and hasClickAction()).performClick()
        compose.onNodeWithText(level).performClick()
        compose.waitForIdle()
    }

    /**
     * Gathers every card in the ten piles and the stock; two full decks make 104, which is checked
     * before the suits are returned.
     */
    private fun savedSuits(): Set<Int> {
        val all = (0 until 10).flatMap { p -> saved().getJSONArray("piles").getJSONArray(p).let { a -> List(a.length()) { a.getJSONObject(it) } } } +
            saved().getJSONArray("stock").let { a -> List(a.length()) { a.getJSONObject(it) } }
        assertEquals(104, all.size)
        return all.map { it.getInt("suit") }.toSet()
    }

    @Test fun dealsANewGameAtOneTwoOrFourSuits() {
        openSpider()
        leave()
        // A first open deals a single suit with five stock deals left.
        assertEquals(1, saved().getInt("suitsCount"))
        assertEquals(setOf(0), savedSuits())
        assertEquals(5, saved().getInt("stockDeals"))

        openSpider(fromHome = false)
        newGame("双套牌 · 进阶")
        leave()
        assertEquals(setOf(0, 1), savedSuits())

        openSpider(fromHome = false)
        newGame("四套牌 · 大师")
        leave()
        assertEquals(setOf(0, 1, 2, 3), savedSuits())
    }

    @Test fun movesARunByDragAndByRemoteAndALeftGameIsRestored() {
        // Pile 0 is a face-down ♠K under ♠7-6-5, pile 1 is ♥8, and pile 2 is a face-down ♣A under
        // ♦Q. Pile 3 is ♣J and the rest are single cards.
        save(listOf(c(0, 13, false)) + run(0, 7 downTo 5), listOf(c(1, 8)), listOf(c(2, 1, false), c(3, 12)),
            listOf(c(2, 11)), listOf(c(1, 10)), listOf(c(3, 4)), listOf(c(2, 4)), listOf(c(1, 3)), listOf(c(3, 2)), listOf(c(2, 2)))
        openSpider()
        drag(at("7"), at("8").x)                        // ♠7-6-5 onto ♥8
        compose.onNodeWithText("步数 1", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("K").assertExists()      // the card left on top is turned up

        // Remote: down into the board, to the third column, OK on ♦Q, two columns left, OK on ♠K.
        while (compose.onAllNodes(isFocused()).fetchSemanticsNodes().none { SemanticsProperties.Text !in it.config }) {
            // Pressed until a focused node has no text of its own, the point the comment above
            // calls the board.
            press(Key.DirectionDown)
        }
        // Nine lefts, then the two rights below, put focus on pile 2, where ♦Q lies.
        repeat(9) { press(Key.DirectionLeft) }
        press(Key.DirectionRight); press(Key.DirectionRight)
        press(Key.DirectionCenter)
        press(Key.DirectionLeft); press(Key.DirectionLeft)
        press(Key.DirectionCenter)
        compose.onNodeWithText("步数 2", useUnmergedTree = true).assertExists()

        leave()
        openSpider(fromHome = false)
        compose.onNodeWithText("步数 2", useUnmergedTree = true).assertExists()
        // Two moves cost one point each from the seeded 500.
        compose.onNodeWithText("分数 498", useUnmergedTree = true).assertExists()
        val piles = saved().getJSONArray("piles")
        // Pile 0 now holds ♠K then ♦Q, and pile 1 is ♥8 plus the three moved cards.
        assertEquals(listOf(13, 12), List(2) { piles.getJSONArray(0).getJSONObject(it).getInt("rank") })
        assertEquals(4, piles.getJSONArray(1).length())
    }

    @Test fun dealsFromTheStockOnlyWithNoEmptyColumnAndUndoes() {
        // Nine piles are filled and pile 9 is empty. The stock holds ten face-down ♣A cards with
        // one deal left, shown as 1.
        save(listOf(c(0, 9)), listOf(c(1, 8)), listOf(c(2, 1, false), c(3, 12)), listOf(c(2, 11)), listOf(c(1, 10)),
            listOf(c(3, 4)), listOf(c(2, 4)), listOf(c(1, 3)), listOf(c(3, 2)), stock = 10, deals = 1)
        openSpider()
        compose.onNodeWithText("1").performClick()       // the stock, one deal left
        assertEquals("每一列都需要至少一张牌才能发新牌", ShadowToast.getTextOfLatestToast())

        // ♦Q sits in pile 2 and ♠9 in pile 0, so half their gap is one column pitch, and q.x + 7 *
        // pitch lands on pile 9.
        val q = at("Q"); val pitch = (q.x - at("9").x) / 2f
        compose.onRoot().performTouchInput { click(q) }  // select ♦Q, then tap the empty last column
        compose.waitForIdle()
        compose.onRoot().performTouchInput { click(Offset(q.x + 7 * pitch, q.y)) }
        compose.onNodeWithText("步数 1", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("1").performClick()
        compose.onNodeWithText("0").assertExists()
        // Eleven aces show: the ten dealt ♣A plus pile 2's ♣A, turned up once ♦Q left it.
        assertEquals(11, compose.onAllNodesWithText("A").fetchSemanticsNodes().size)

        // The first undo takes back the deal, so the stock reads 1 again; the second undoes the
        // move to pile 9.
        compose.onNodeWithText("撤销").performClick()
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("撤销").performClick()
        compose.onNodeWithText("步数 0", useUnmergedTree = true).assertExists()
    }

    @Test fun hintSelectsASameSuitMove() {
        // The piles are ♠9, ♥9, ♠8, ♣5 and ♦3; the only same-suit move among them is ♠8 onto ♠9.
        save(listOf(c(0, 9)), listOf(c(1, 9)), listOf(c(0, 8)), listOf(c(2, 5)), listOf(c(3, 3)))
        openSpider()
        compose.onNodeWithText("提示").performClick()
        assertEquals("提示：可把选中的牌组接到同花色上", ShadowToast.getTextOfLatestToast())
        compose.onRoot().performTouchInput { click(at("9", 0)) }   // the hinted ♠8 goes onto ♠9
        compose.onNodeWithText("步数 1", useUnmergedTree = true).assertExists()
        leave()
        // Pile 0 now holds ♠9 and ♠8.
        assertEquals(2, saved().getJSONArray("piles").getJSONArray(0).length())
    }

    @Test fun collectsFullRunsAndWins() {
        // Two K-to-2 runs, ♠ and ♥, each missing only its ace, with six groups already completed.
        save(run(0, 13 downTo 2), listOf(c(0, 1)), run(1, 13 downTo 2), listOf(c(1, 1)), completed = 6)
        openSpider()
        drag(at("A", 0), at("2", 0).x)
        // 599 = 500 - 1 for the move + 100 for the finished ♠ run; after it the ♥ ace is the first
        // A left.
        compose.onNodeWithText("分数 599", useUnmergedTree = true).assertExists()
        drag(at("A", 0), at("2", 0).x)
        // 698 = 599 - 1 + 100, and with the six stored this makes eight finished groups.
        compose.onNodeWithText("八组牌全部完成，最终得分 698 分").assertExists()
        compose.onNodeWithText("关闭").performClick()
        compose.onNodeWithText("提示").performClick()
        // After a win, the hint must not report a lost game.
        assertNotEquals("当前牌局已失败，无法挽回", ShadowToast.getTextOfLatestToast())
        leave()
        // Leaving a won game no longer reads back a stored one.
        assertEquals("", Prefs.get(act, "spiderSavedGame", "x"))
    }

    @Test fun musicStartsWhenSoundIsTurnedOnAfterAMutedStart() {
        // Every shadow player reports 60 s of media with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Collects each MediaPlayer the screen creates; the last one created is the one checked.
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        // Sound is switched off before opening, so the screen starts muted.
        Prefs.set(act, "spiderSoundOn", "0")
        openSpider()
        assertFalse(players.last().isPlaying)
        compose.onNodeWithText("♪").performClick()
        assertEquals("音乐已开启", ShadowToast.getTextOfLatestToast())
        assertTrue(players.last().isPlaying)
    }
}
