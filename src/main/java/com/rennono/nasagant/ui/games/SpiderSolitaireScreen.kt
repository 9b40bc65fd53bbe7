/*
 * Plays Spider Solitaire with one, two or four suits as a Compose screen that owns all game state
 * and passes it to the rule functions below. Each action (tap, empty-column tap, deal, undo, hint)
 * reads the current immutable Game. When the action changes the table, it pushes the old Game onto
 * the undo stack, builds a new Game with collectFrom, and writes it back through a setter lambda
 * or a state object. checkWin then decides whether the win dialog opens. Selection, drag and hint
 * positions are a column plus a start index, with -1 meaning none. On entry the screen restores a
 * JSON save from Prefs or deals a one-suit game.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.common.AppTopBar

// ════════════════════════════════════════════════════════════════════
// 数据模型 / 规则
// ════════════════════════════════════════════════════════════════════

private var nextCardId = 1

/**
 * Every card created here takes the next value of the file-level counter, including cards rebuilt
 * from a save. Ids therefore stay distinct within a process run, but they are not written to the
 * save and change after a restore.
 */
private fun newCard(suit: Int, rank: Int, faceUp: Boolean) =
    Card(nextCardId++, suit, rank, faceUp)

/** 可移动的一组牌：从 startIdx 起到尾部全部翻开且连续递减 */
internal fun isMovableRun(cards: List<Card>, startIdx: Int): Boolean {
    // Only face-up state and rank steps of one are checked, not suit, so a tail of 9♠ 8♥ 7♠ is
    // movable from the 9. An index outside the list returns false, so a caller may pass -1 for an
    // empty slot.
    if (startIdx < 0 || startIdx >= cards.size) return false
    if (!cards[startIdx].faceUp) return false
    // Compares each card with the next one. A single face-up last card has no pairs to compare, so
    // it is always movable.
    for (j in startIdx until cards.size - 1) {
        val a = cards[j]; val b = cards[j + 1]
        if (!b.faceUp || b.rank != a.rank - 1) return false
    }
    return true
}

/** 列尾收集完整的 K→A 同花色序列：移出并计入已完成（每组 +100 分），再翻开新的尾牌 */
private fun collectFrom(pile0: List<Card>, completed0: List<Int>): Triple<List<Card>, List<Int>, Int> {
    // Works on the given lists and returns the new pile, the new completed list and the points
    // gained. Callers can fold that result into a new immutable Game. After each removal the loop
    // checks the new tail again.
    var pile = pile0
    var completed = completed0
    var gained = 0
    loop@ while (pile.size >= 13) {
        val start = pile.size - 13
        val suit = pile[start].suit
        // Checks the last 13 cards from the top down. Position i must be face-up, share the first
        // card's suit and have rank 13 - i, so the K sits at start and the A at the end. Any
        // mismatch ends the whole loop. Example: a 15-card pile ending K♥..A♥ gives start 2,
        // leaving two cards.
        for (i in 0 until 13) {
            val c = pile[start + i]
            if (!c.faceUp || c.suit != suit || c.rank != 13 - i) break@loop
        }
        pile = pile.subList(0, start)
        // Checks isNotEmpty first, so a column emptied by the removal stays empty.
        if (pile.isNotEmpty() && !pile.last().faceUp) {
            pile = pile.dropLast(1) + pile.last().copy(faceUp = true)
        }
        // One suit entry is added per removed set. These entries drive the K thumbnails at the
        // bottom and the eight-set win test.
        completed = completed + suit
        gained += 100
    }
    return Triple(pile, completed, gained)
}

/**
 * Always builds 104 cards as eight 13-card suit sets: eight spade sets, four spade and four heart
 * sets, or two sets of each suit. Game receives only piles and stock here, so its other fields
 * take Game's defaults.
 */
private fun buildNewGame(suitsCount: Int): Game {
    val suitPool = ArrayList<Int>()
    when (suitsCount) {
        1 -> repeat(8) { suitPool.add(0) }                       // 单套：8 × ♠
        2 -> repeat(4) { suitPool.add(0); suitPool.add(1) }      // 双套：♠♥
        else -> repeat(2) { for (s in 0..3) suitPool.add(s) }    // 四套：♠♥♣♦
    }
    val deck = ArrayList<Card>()
    for (s in suitPool) for (r in 1..13) deck.add(newCard(s, r, false))
    // Fisher–Yates 洗牌
    for (i in deck.size - 1 downTo 1) {
        // The draw includes i itself, which is what lets Fisher–Yates leave a card in place and
        // keep every order equally likely.
        val j = (0..i).random()
        val tmp = deck[i]; deck[i] = deck[j]; deck[j] = tmp
    }
    // 前 4 列 6 张、后 6 列 5 张，尾牌翻开
    val piles = ArrayList<List<Card>>(10)
    var idx = 0
    for (c in 0 until 10) {
        // Columns 0–3 get six cards and 4–9 get five: 4×6 + 6×5 = 54. So idx ends at 54, and cards
        // 54..103 form the stock, five deals of ten.
        val n = if (c < 4) 6 else 5
        val col = ArrayList<Card>(n)
        repeat(n) { col.add(deck[idx]); idx++ }
        // Every card was created face-down, so only this last card of each column starts face-up.
        col[col.size - 1] = col.last().copy(faceUp = true)
        piles.add(col)
    }
    val stock = deck.subList(idx, deck.size).toList()            // 50 张
    return Game(piles, stock)
}

// ════════════════════════════════════════════════════════════════════
// 牌面样式 / 小工具
// ════════════════════════════════════════════════════════════════════

private fun suitLabel(s: Int) = when (s) { 0 -> "♠"; 1 -> "♥"; 2 -> "♣"; else -> "♦" }
private fun rankLabel(r: Int) = when (r) { 1 -> "A"; 11 -> "J"; 12 -> "Q"; 13 -> "K"; else -> "$r" }
/**
 * Suits 1 (♥) and 3 (♦) are drawn red; suits 0 and 2 are drawn near-black.
 */
private fun suitColor(s: Int) = if (s == 1 || s == 3) Color(0xFFD32F2F) else Color(0xFF262626)

private fun Context.toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

/**
 * SpiderCard uses CARD_H as its fixed height. These sizes are internal, so other code in the
 * module can lay out columns with the same values.
 */
internal val CARD_H: Dp = 48.dp
internal val UP_GAP: Dp = 24.dp
internal val DOWN_GAP: Dp = 7.dp

// ════════════════════════════════════════════════════════════════════
// 根页面
// ════════════════════════════════════════════════════════════════════

@Composable
fun SpiderSolitaireScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Placeholder with ten empty columns and no stock, so the first frame can draw. The
    // DisposableEffect below replaces it with a restored or newly dealt game.
    val gameState = remember { mutableStateOf(Game(List(10) { emptyList() }, emptyList())) }
    var game by gameState
    // Game, suit count, selection and drag values exist both as state objects and as delegated
    // vars. The vars serve lambdas in this function, while the objects go to the board and the
    // save-on-dispose code. All of them therefore read and write the same state.
    val suitsCountState = remember { mutableIntStateOf(1) }
    var suitsCount by suitsCountState
    // -1 means nothing is selected. Otherwise the selected run starts at
    // piles[selectedCol][selectedIdx] and runs to the end of that column.
    val selectedColState = remember { mutableIntStateOf(-1) }
    var selectedCol by selectedColState
    val selectedIdxState = remember { mutableIntStateOf(-1) }
    var selectedIdx by selectedIdxState

    // —— 手牌拖拽 ——
    val dragColState = remember { mutableIntStateOf(-1) }
    var dragCol by dragColState
    val dragIdxState = remember { mutableIntStateOf(-1) }
    var dragIdx by dragIdxState
    // Drag offsets in pixels, applied by SpiderCard through graphicsLayer. A new game resets them
    // to 0 together with dragCol, dragIdx and dragTargetCol.
    val dragDxState = remember { mutableStateOf(0f) }
    var dragDx by dragDxState
    val dragDyState = remember { mutableStateOf(0f) }
    var dragDy by dragDyState
    val dragTargetColState = remember { mutableIntStateOf(-1) }
    var dragTargetCol by dragTargetColState

    // —— 提示 ——（手牌坐标：列 + 起始下标）
    var lastHintFrom by remember { mutableIntStateOf(-1) }
    // The previous hint lets hint offer a different move next time. Undo, dealing and a new game
    // reset it to -1, so the next hint starts fresh.
    var lastHintStart by remember { mutableIntStateOf(-1) }
    // Only passed on to the board content; nothing in this function reads it.
    val cursorIdxState = remember { mutableIntStateOf(0) }

    // —— 设置 / 弹窗 ——
    var soundOn by remember { mutableStateOf(Prefs.get(context, "spiderSoundOn", "1") == "1") }
    val showWinDialogState = remember { mutableStateOf(false) }
    var showWinDialog by showWinDialogState
    var showNewGame by remember { mutableStateOf(false) }
    var confirmNewGame by remember { mutableStateOf(false) }

    // —— 撤销栈（存最近 100 个快照）——
    val undoStack = remember { mutableListOf<Game>() }

    // —— 音频 ——
    val audio = remember { GameAudio(context) }

    // —— 状态恢复 / 退出保存 / 音频生命周期 ——
    DisposableEffect(Unit) {
        // Runs once when the screen enters composition. Audio is muted or unmuted from the stored
        // setting before the background music starts. Then the saved game is restored or, failing
        // that, a one-suit game is dealt. The result returned by SpiderSaveOnDispose becomes the
        // effect's dispose action.
        audio.setMuted(!soundOn)
        audio.preloadSfx(mapOf(
            "card" to R.raw.game_sfx_card,
            "win" to R.raw.game_sfx_win,
            "click" to R.raw.game_sfx_click,
        ))
        audio.startBgm(R.raw.game_bgm_spider, true)
        // tryRestoreGame returns false both when there is no save and when the save is invalid.
        // Either case leads to a fresh one-suit deal.
        if (!tryRestoreGame(context, undoStack, { suitsCount = it }, { game = it },
                { selectedCol = -1; selectedIdx = -1 })) {
            startNewGame(undoStack, context, { suitsCount = it }, { game = it },
                { dragCol = -1; dragIdx = -1; dragDx = 0f; dragDy = 0f; dragTargetCol = -1 },
                { selectedCol = -1; selectedIdx = -1 },
                { lastHintFrom = -1; lastHintStart = -1 },
                1)
        }
        // 退出时保存当前局面（胜利时已另行清除）
        SpiderSaveOnDispose(audio, context, gameState, suitsCountState)
    }

    // —— 胜利弹窗 ——
    if (showWinDialog) {
        // Confirming opens the difficulty sheet instead of dealing directly. Closing leaves the
        // finished table on screen. The score shown is read from the current game.
        AlertDialog(
            onDismissRequest = { showWinDialog = false },
            confirmButton = { Button(onClick = { showWinDialog = false; showNewGame = true }) { Text("开局") } },
            dismissButton = { Button(onClick = { showWinDialog = false }) { Text("关闭") } },
            title = { Text("🎉 恭喜胜利") },
            text = { Text("八组牌全部完成，最终得分 ${game.score} 分") },
        )
    }

    // —— 新游戏确认弹窗 ——
    if (confirmNewGame) {
        // Confirming does not deal yet; it only opens the difficulty sheet. The choice made there,
        // or cancel, decides whether the current game is replaced.
        AlertDialog(
            onDismissRequest = { confirmNewGame = false },
            confirmButton = {
                Button(onClick = {
                    confirmNewGame = false
                    audio.playSfx("click")
                    showNewGame = true
                }) { Text("新游戏") }
            },
            dismissButton = { Button(onClick = { confirmNewGame = false }) { Text("取消") } },
            title = { Text("新游戏") },
            text = { Text("当前对局进度将丢失，是否开始新游戏？") },
        )
    }

    Scaffold(
        topBar = {
            AppTopBar(
                "蜘蛛接龙",
                onBack,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF35A96F),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                ),
            )
        },
        containerColor = Color(0xFF35A96F),
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding)) {
            Column(Modifier.fillMaxSize()) {
                // Font sizes are divided by the system font scale so text keeps one size whatever
                // the user setting. For example, 12f / 1.3 gives about 9.2sp, which the scale
                // multiplies back to 12.
                val fontScale = LocalDensity.current.fontScale
                // ---------- 顶部控制栏 ----------
                Row(
                    Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text("分数 ${game.score}", color = Color.White, fontSize = (12f / fontScale).sp, maxLines = 1)
                    Text("步数 ${game.moves}", color = Color.White, fontSize = (12f / fontScale).sp, maxLines = 1)
                    Spacer(Modifier.weight(1f))
                    // Blue when sound is on, translucent grey when muted; toggleSound updates the
                    // state, the stored setting and the audio together.
                    Button(
                        onClick = { toggleSound(context, audio, soundOn) { soundOn = it } },
                        shape = CircleShape,
                        contentPadding = PaddingValues(0.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (soundOn) Color(0xFF007DFF) else Color(0x8C7F7F7F),
                        ),
                        modifier = Modifier.height(30.dp).width(30.dp),
                    ) { Text("♪", color = Color.White, fontSize = (14f / fontScale).sp) }
                    // Undo also clears selection and hint, since both may point at cards that have
                    // moved.
                    PillButton("撤销") { undo(undoStack, { game = it }, context, { selectedCol = -1; selectedIdx = -1 }, { lastHintFrom = -1; lastHintStart = -1 }, audio) }
                    // Hint only selects a suggested run and remembers it; it never moves cards
                    // itself.
                    PillButton("提示") { hint(game, context, lastHintFrom, lastHintStart, { from, start -> lastHintFrom = from; lastHintStart = start }, { col, idx -> selectedCol = col; selectedIdx = idx }) }
                    PillButton("新局") { audio.playSfx("click"); confirmNewGame = true }
                }

                // ---------- 牌桌 ----------
                BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
                    // The board receives the same state objects this screen reads. Taps and drags
                    // handled there therefore update the score bar, stock badge and win dialog
                    // here.
                    with(SpiderSolitaireBoardContent(
                        context, undoStack, audio, gameState,
                        dragColState, dragIdxState, dragDxState, dragDyState, dragTargetColState,
                        selectedColState, selectedIdxState, showWinDialogState, cursorIdxState,
                    )) { invoke() }
                }

                // ---------- 底部发牌区 ----------
                Row(
                    Modifier.fillMaxWidth().height(66.dp).padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // 已完成的 K 缩略图（重叠）
                    Row(verticalAlignment = Alignment.Top) {
                        // Each completed set is drawn as a small K of its suit. Every thumbnail is
                        // 26dp wide but shifted left by 8dp per index, so they overlap in 18dp
                        // steps. The third starts at 52 − 16 = 36dp.
                        game.completed.forEachIndexed { i, suit ->
                            key(i) {
                                Column(
                                    Modifier
                                        .offset(x = (-8 * i).dp)
                                        .width(26.dp).height(36.dp)
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(Color.White)
                                        .border(0.5.dp, Color(0x33000000), RoundedCornerShape(4.dp)),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Text("K", color = suitColor(suit), fontSize = (12f / fontScale).sp, fontWeight = FontWeight.Bold,
                                        lineHeight = (12f / fontScale).sp, maxLines = 1)
                                    Text(suitLabel(suit), color = suitColor(suit), fontSize = (11f / fontScale).sp,
                                        lineHeight = (11f / fontScale).sp, maxLines = 1)
                                }
                            }
                        }
                    }
                    // The spacer pushes the stock to the right edge. Tapping the stock box calls
                    // dealFromStock, which clears selection and hint on success.
                    Spacer(Modifier.weight(1f))
                    // 牌堆
                    Box(
                        Modifier
                            .width(44.dp).height(58.dp)
                            .clickable { dealFromStock(game, { game = it }, context, undoStack, { selectedCol = -1; selectedIdx = -1 }, { lastHintFrom = -1; lastHintStart = -1 }, audio, { showWinDialog = it }) },
                        contentAlignment = Alignment.BottomEnd,
                    ) {
                        Box(
                            Modifier
                                .width(38.dp).height(52.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(Color(0xFF3D5AC8))
                                .border(0.5.dp, Color(0x66FFFFFF), RoundedCornerShape(5.dp)),
                        )
                        Box(
                            Modifier
                                .padding(2.dp)
                                .size(16.dp)
                                .clip(CircleShape)
                                .background(Color(0x8C000000)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Shows remaining deals from stockDeals, not the number of cards left
                            // in the stock.
                            Text("${game.stockDeals}", color = Color.White, fontSize = (11f / fontScale).sp,
                                textAlign = TextAlign.Center, lineHeight = (11f / fontScale).sp, maxLines = 1)
                        }
                    }
                }
            }

            // ---------- 开局新方案弹层 ----------
            if (showNewGame) {
                // Dimmed backdrop; tapping it closes the sheet without changing the game.
                Box(
                    Modifier.fillMaxSize().background(Color(0x73000000))
                        .clickable { showNewGame = false; audio.playSfx("click") },
                ) {
                    Column(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                            .background(Color.White)
                            .padding(start = 20.dp, end = 20.dp, top = 24.dp, bottom = 30.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("开始新一局", color = Color(0xE6000000), fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text("选择套牌难度，套数越多越难", color = Color(0x99000000), fontSize = 13.sp)
                        Spacer(Modifier.height(14.dp))
                        // Each difficulty button starts a game with 1, 2 or 4 suits. startNewGame
                        // also clears undo history, drag, selection, hint and the saved game.
                        OverlayButton("单套牌 · 新手") {
                            showNewGame = false
                            audio.playSfx("click")
                            startNewGame(undoStack, context, { suitsCount = it }, { game = it }, { dragCol = -1; dragIdx = -1; dragDx = 0f; dragDy = 0f; dragTargetCol = -1 }, { selectedCol = -1; selectedIdx = -1 }, { lastHintFrom = -1; lastHintStart = -1 }, 1)
                        }
                        Spacer(Modifier.height(10.dp))
                        OverlayButton("双套牌 · 进阶") {
                            showNewGame = false
                            audio.playSfx("click")
                            startNewGame(undoStack, context, { suitsCount = it }, { game = it }, { dragCol = -1; dragIdx = -1; dragDx = 0f; dragDy = 0f; dragTargetCol = -1 }, { selectedCol = -1; selectedIdx = -1 }, { lastHintFrom = -1; lastHintStart = -1 }, 2)
                        }
                        Spacer(Modifier.height(10.dp))
                        OverlayButton("四套牌 · 大师") {
                            showNewGame = false
                            audio.playSfx("click")
                            startNewGame(undoStack, context, { suitsCount = it }, { game = it }, { dragCol = -1; dragIdx = -1; dragDx = 0f; dragDy = 0f; dragTargetCol = -1 }, { selectedCol = -1; selectedIdx = -1 }, { lastHintFrom = -1; lastHintStart = -1 }, 4)
                        }
                        Spacer(Modifier.height(10.dp))
                        // Closes the sheet and keeps the current game.
                        OverlayButton("取消", primary = true) {
                            showNewGame = false
                            audio.playSfx("click")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PillButton(label: String, onClick: () -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(15.dp),
        contentPadding = PaddingValues(horizontal = 9.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF007DFF)),
        modifier = Modifier.height(30.dp),
    ) { Text(label, color = Color.White, fontSize = (13f / fontScale).sp, maxLines = 1) }
}

/**
 * primary switches to a translucent grey background with dark green, slightly smaller text, as
 * used by the cancel button.
 */
@Composable
private fun OverlayButton(label: String, primary: Boolean = false, onClick: () -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        colors = if (primary) ButtonDefaults.buttonColors(containerColor = Color(0x407F7F7F))
        else ButtonDefaults.buttonColors(containerColor = Color(0xFF007DFF)),
        contentPadding = PaddingValues(0.dp),
        modifier = Modifier.fillMaxWidth().height(48.dp),
    ) {
        Text(label,
            color = if (primary) Color(0xFF1B5E3F) else Color.White,
            fontSize = ((if (primary) 14f else 15f) / fontScale).sp,
            fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one card at height CARD_H, filling the width it is given. While isDragged, graphicsLayer
 * shifts it by dx and dy and adds a shadow without changing layout, so neighbouring cards stay in
 * place. The border shows the strongest state: hinted (orange, 2dp), then selected (blue, 1.5dp),
 * then a thin grey line. Face-down cards show only the blue back.
 */
@Composable
internal fun SpiderCard(
    card: Card, selected: Boolean,
    isDragged: Boolean, dx: Float, dy: Float,
    hinted: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val fontScale = LocalDensity.current.fontScale
    Box(
        modifier
            .fillMaxWidth().height(CARD_H)
            .graphicsLayer {
                translationX = if (isDragged) dx else 0f
                translationY = if (isDragged) dy else 0f
                shadowElevation = if (isDragged) 16f else 0f
                // clip is turned off so the drag shadow can draw outside the card's bounds.
                clip = false
                shape = RoundedCornerShape(5.dp)
            }
            .clip(RoundedCornerShape(5.dp))
            .background(if (card.faceUp) Color.White else Color(0xFF3D5AC8))
            .border(
                if (hinted) 2.dp else if (selected) 1.5.dp else 0.5.dp,
                if (hinted) Color(0xFFFF9800) else if (selected) Color(0xFF317AFF) else Color(0x66787878),
                RoundedCornerShape(5.dp),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (card.faceUp) {
            Row(
                Modifier.align(Alignment.TopStart).padding(start = 3.dp, top = 2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(rankLabel(card.rank), color = suitColor(card.suit), fontSize = (11f / fontScale).sp, fontWeight = FontWeight.Bold,
                    lineHeight = (11f / fontScale).sp, maxLines = 1)
                Spacer(Modifier.width(1.dp))
                Text(suitLabel(card.suit), color = suitColor(card.suit), fontSize = (10f / fontScale).sp,
                    lineHeight = (10f / fontScale).sp, maxLines = 1)
            }
            Text(suitLabel(card.suit), color = suitColor(card.suit), fontSize = (14f / fontScale).sp,
                lineHeight = (14f / fontScale).sp, modifier = Modifier.align(Alignment.Center))
        }
    }
}

// ════════════════════════════════════════════════════════════════════
// 规则 / 动作
// ════════════════════════════════════════════════════════════════════

internal fun clearSelection(setSelectedCol: (Int) -> Unit, setSelectedIdx: (Int) -> Unit) {
    // Column and index are always reset together, so a column is never kept with a stale index.
    setSelectedCol(-1); setSelectedIdx(-1)
}

internal fun resetDrag(
    setDragCol: (Int) -> Unit, setDragIdx: (Int) -> Unit,
    setDragDx: (Float) -> Unit, setDragDy: (Float) -> Unit,
    setDragTargetCol: (Int) -> Unit,
) {
    // Returns every drag value to idle: no column, no index, zero offset, no target column.
    setDragCol(-1); setDragIdx(-1); setDragDx(0f); setDragDy(0f); setDragTargetCol(-1)
}

/**
 * Snapshots go on the end, and undo takes from the end. When a push makes 101 entries the oldest
 * is dropped, so at most 100 undo steps remain. The stack is kept only in memory, and restore and
 * new game clear it.
 */
private fun pushUndo(undoStack: MutableList<Game>, game: Game) {
    undoStack.add(game)
    if (undoStack.size > 100) undoStack.removeAt(0)
}

private fun checkWin(
    context: Context, game: Game, audio: GameAudio, setShowWinDialog: (Boolean) -> Unit,
) {
    // Eight completed sets match the eight sets dealt in every mode. The save is cleared here so a
    // finished game is not restored next time.
    if (game.completed.size == 8) {
        Prefs.set(context, "spiderSavedGame", "")  // 胜利后清除存档
        audio.playSfx("win")
        setShowWinDialog(true)
    }
}

/**
 * Moves the run piles[selectedCol][selectedIdx..end] onto column toCol. The move is legal only if
 * the target is empty or its face-up last card is exactly one rank above the run's first card;
 * suit is ignored. selectedIdx must lie within the source column, so the run has at least one
 * card. toIdx is the tapped card in the target column, or -1 for an empty column.
 */
internal fun tryMoveOrReselect(
    game: Game, setGame: (Game) -> Unit, selectedCol: Int, selectedIdx: Int,
    toCol: Int, toIdx: Int, context: Context,
    undoStack: MutableList<Game>, audio: GameAudio, setShowWinDialog: (Boolean) -> Unit,
    setSelectedCol: (Int) -> Unit, setSelectedIdx: (Int) -> Unit,
) {
    val pile = game.piles[selectedCol]
    val dest = game.piles[toCol]
    val mover = pile.subList(selectedIdx, pile.size).toList()
    val ok = dest.isEmpty() || (dest.last().faceUp && dest.last().rank == mover.first().rank + 1)
    // On an illegal target, the tapped card becomes the new selection if it starts a movable run,
    // so tapping another stack switches selection. Otherwise the selection is dropped and a toast
    // states the rule.
    if (!ok) {
        clearSelection(setSelectedCol, setSelectedIdx)
        if (toIdx >= 0 && isMovableRun(game.piles[toCol], toIdx)) {
            setSelectedCol(toCol); setSelectedIdx(toIdx)
        } else context.toast("目标牌必须比移动的牌大1")
        return
    }
    // The snapshot is taken before any change, so undo restores the exact table, including score
    // and move count.
    pushUndo(undoStack, game)
    // Cards left in the source column. A face-down card that becomes the last one is turned
    // face-up, and an emptied column stays empty.
    val newRest = pile.subList(0, selectedIdx).toList().let { r ->
        if (r.isEmpty() || r.last().faceUp) r
        else r.dropLast(1) + r.last().copy(faceUp = true)
    }
    // Only the target column can have gained a complete K→A set, so collectFrom runs only on it.
    val (newDest, newCompleted, addScore) = collectFrom(dest + mover, game.completed)
    val newPiles = game.piles.toMutableList()
    newPiles[selectedCol] = newRest
    newPiles[toCol] = newDest
    // Each move costs 1 point and gains 100 per collected set. With score 50, a move that
    // completes a set gives 50 − 1 + 100 = 149.
    val next = game.copy(
        piles = newPiles,
        completed = newCompleted,
        score = game.score - 1 + addScore,
        moves = game.moves + 1,
    )
    setGame(next)
    clearSelection(setSelectedCol, setSelectedIdx)
    // A completed set plays the win sound in addition to the card sound.
    if (addScore > 0) audio.playSfx("win") // 消牌音
    audio.playSfx("card")
    checkWin(context, next, audio, setShowWinDialog)
}

/**
 * Selects the run starting at (col, idx) only when isMovableRun accepts it. On rejection the
 * earlier selection, if any, is left as it was.
 */
private fun trySelect(
    game: Game, setSelectedCol: (Int) -> Unit, setSelectedIdx: (Int) -> Unit,
    context: Context, audio: GameAudio, col: Int, idx: Int,
) {
    if (isMovableRun(game.piles[col], idx)) {
        setSelectedCol(col); setSelectedIdx(idx)
        audio.playSfx("click")
    } else {
        context.toast("只能选择连续递减的一叠牌")
    }
}

/**
 * Handles a tap on the card at (col, idx). Face-down cards are ignored. With nothing selected, it
 * tries to select. Tapping the selected card again deselects it. Another card in the same column
 * reselects from there. A card in another column is treated as a move target.
 */
internal fun onCardClick(
    game: Game, setGame: (Game) -> Unit, selectedCol: Int, selectedIdx: Int,
    col: Int, idx: Int, context: Context, undoStack: MutableList<Game>,
    audio: GameAudio, setShowWinDialog: (Boolean) -> Unit,
    setSelectedCol: (Int) -> Unit, setSelectedIdx: (Int) -> Unit,
) {
    if (!game.piles[col][idx].faceUp) return
    if (selectedCol == -1) {
        trySelect(game, setSelectedCol, setSelectedIdx, context, audio, col, idx)
        return
    }
    if (selectedCol == col && selectedIdx == idx) {
        clearSelection(setSelectedCol, setSelectedIdx)
        return
    }
    if (selectedCol == col) {
        trySelect(game, setSelectedCol, setSelectedIdx, context, audio, col, idx)
        return
    }
    tryMoveOrReselect(game, setGame, selectedCol, selectedIdx, col, idx, context, undoStack,
        audio, setShowWinDialog, setSelectedCol, setSelectedIdx)
}

/**
 * Acts only on an empty column, and only when something is selected. An empty column accepts any
 * run, so tryMoveOrReselect takes its move path, with -1 as the tapped index.
 */
internal fun onEmptySlotClick(
    game: Game, setGame: (Game) -> Unit, selectedCol: Int, selectedIdx: Int,
    col: Int, context: Context, undoStack: MutableList<Game>,
    audio: GameAudio, setShowWinDialog: (Boolean) -> Unit,
    setSelectedCol: (Int) -> Unit, setSelectedIdx: (Int) -> Unit,
) {
    if (game.piles[col].isNotEmpty()) return
    if (selectedCol != -1) {
        tryMoveOrReselect(game, setGame, selectedCol, selectedIdx, col, -1, context, undoStack,
            audio, setShowWinDialog, setSelectedCol, setSelectedIdx)
    }
}

// 手势与按键处理器持有的是状态对象，以下重载把它们转成上面的取值 + 回写形式
internal fun clearSelection(selectedCol: MutableIntState, selectedIdx: MutableIntState) =
    clearSelection({ selectedCol.intValue = it }, { selectedIdx.intValue = it })

/**
 * State-object form: writes the idle drag values straight into the objects the screen and board
 * share.
 */
internal fun resetDrag(
    dragCol: MutableIntState, dragIdx: MutableIntState, dragDx: MutableState<Float>, dragDy: MutableState<Float>,
    dragTargetCol: MutableIntState,
) = resetDrag({ dragCol.intValue = it }, { dragIdx.intValue = it }, { dragDx.value = it }, { dragDy.value = it },
    { dragTargetCol.intValue = it })

/**
 * Reads the game at call time and writes results back through the state objects. fromCol and
 * fromIdx are separate parameters, so a drag can supply its own source instead of the current
 * selection.
 */
internal fun tryMoveOrReselect(
    game: MutableState<Game>, selectedCol: MutableIntState, selectedIdx: MutableIntState, context: Context,
    undoStack: MutableList<Game>, audio: GameAudio, showWinDialog: MutableState<Boolean>,
    fromCol: Int, fromIdx: Int, toCol: Int, toIdx: Int,
) = tryMoveOrReselect(game.value, { game.value = it }, fromCol, fromIdx, toCol, toIdx, context, undoStack, audio,
    { showWinDialog.value = it }, { selectedCol.intValue = it }, { selectedIdx.intValue = it })

/**
 * Reads the current game and selection from the state objects when called, so a handler holding
 * only the objects always acts on the latest table.
 */
internal fun onCardClick(
    game: MutableState<Game>, selectedCol: MutableIntState, selectedIdx: MutableIntState, audio: GameAudio,
    context: Context, undoStack: MutableList<Game>, showWinDialog: MutableState<Boolean>, col: Int, idx: Int,
) = onCardClick(game.value, { game.value = it }, selectedCol.intValue, selectedIdx.intValue, col, idx, context,
    undoStack, audio, { showWinDialog.value = it }, { selectedCol.intValue = it }, { selectedIdx.intValue = it })

/**
 * Same as the value form, with game and selection read from, and written back to, the shared state
 * objects.
 */
internal fun onEmptySlotClick(
    game: MutableState<Game>, selectedCol: MutableIntState, selectedIdx: MutableIntState, context: Context,
    undoStack: MutableList<Game>, audio: GameAudio, showWinDialog: MutableState<Boolean>, col: Int,
) = onEmptySlotClick(game.value, { game.value = it }, selectedCol.intValue, selectedIdx.intValue, col, context,
    undoStack, audio, { showWinDialog.value = it }, { selectedCol.intValue = it }, { selectedIdx.intValue = it })

/**
 * Deals one face-up card from the end of the stock to each of the ten columns, left to right. Each
 * column then goes through collectFrom, so a dealt card that completes a set is collected at once.
 * The deal lowers stockDeals by one, leaves moves unchanged and costs no points.
 */
private fun dealFromStock(
    game: Game, setGame: (Game) -> Unit, context: Context, undoStack: MutableList<Game>,
    clearSelection: () -> Unit, clearHint: () -> Unit,
    audio: GameAudio, setShowWinDialog: (Boolean) -> Unit,
) {
    if (game.stockDeals == 0 || game.stock.isEmpty()) {
        context.toast("发牌堆已经空了"); return
    }
    // Both refusals happen before the snapshot, so a refused deal leaves no undo entry.
    if (game.piles.any { it.isEmpty() }) {
        context.toast("每一列都需要至少一张牌才能发新牌"); return
    }
    pushUndo(undoStack, game)
    var stock = game.stock
    var completed = game.completed
    var score = game.score
    val newPiles = game.piles.toMutableList()
    repeat(10) {
        // Column it receives the stock's current last card, so the stock is used up from its end.
        val card = stock.last(); stock = stock.dropLast(1)
        val (newPile, newCompleted, gained) = collectFrom(newPiles[it] + card.copy(faceUp = true), completed)
        newPiles[it] = newPile; completed = newCompleted; score += gained
    }
    setGame(game.copy(piles = newPiles, stock = stock, stockDeals = game.stockDeals - 1, completed = completed, score = score))
    clearSelection(); clearHint()
    audio.playSfx("card")
    // checkWin reads only completed from the game it is given, so this copy carries the updated
    // completed list.
    checkWin(context, game.copy(piles = newPiles, stock = stock, completed = completed), audio, setShowWinDialog)
}

private fun undo(
    undoStack: MutableList<Game>, setGame: (Game) -> Unit,
    context: Context, clearSelection: () -> Unit, clearHint: () -> Unit,
    audio: GameAudio,
) {
    // Restores the newest snapshot, whether a move or a deal created it. Selection and hint are
    // cleared because they may point at cards that have moved.
    if (undoStack.isEmpty()) { context.toast("没有可撤销的操作"); return }
    val last = undoStack.removeAt(undoStack.size - 1)
    setGame(last)
    clearSelection(); clearHint()
    audio.playSfx("click")
}

/**
 * Reports a lost game only when the stock is empty, no column is empty, and no card in any
 * column's movable tail fits onto another column's face-up last card one rank higher. It uses the
 * same rank-only tail search as hint, so the two agree on what counts as a move.
 */
private fun isDeadGame(game: Game): Boolean {
    if (game.stock.isNotEmpty()) return false
    val piles = game.piles
    // One empty column already makes a move possible, and after a win every column is empty.
    if (piles.any { it.isEmpty() }) return false                 // 有空列，必可动
    for (from in 0 until 10) {
        val p = piles[from]
        var start = p.size - 1
        // Walks start back while the card above is face-up and one rank higher. For a column
        // ending in face-up 9, 8, 7, start moves from the 7's index to the 9's. The last card is
        // taken as face-up.
        while (start > 0 && p[start - 1].faceUp && p[start - 1].rank == p[start].rank + 1) start--
        for (idx in start until p.size) {
            val mover = p[idx]
            for (to in 0 until 10) {
                if (to == from) continue
                val destPile = piles[to]
                if (destPile.isNotEmpty() && destPile.last().faceUp && destPile.last().rank == mover.rank + 1) return false
            }
        }
    }
    return true
}

private fun hint(
    game: Game, context: Context,
    lastHintFrom: Int, lastHintStart: Int,
    setLastHint: (Int, Int) -> Unit,
    setSelected: (Int, Int) -> Unit,
) {
    // The dead-game check runs first, so a lost table gets its own message instead of the "no good
    // move" toast.
    if (isDeadGame(game)) { context.toast("当前牌局已失败，无法挽回"); return }
    // 候选走法：(来源列, 起始下标)，优先接到同花色上
    val sameSuitMoves = ArrayList<Pair<Int, Int>>()
    val anyMoves = ArrayList<Pair<Int, Int>>()
    for (from in 0 until 10) {
        val p = game.piles[from]
        if (p.isEmpty()) continue
        var start = p.size - 1
        while (start > 0 && p[start - 1].faceUp && p[start - 1].rank == p[start].rank + 1) start--
        for (idx in start until p.size) {
            val mover = p[idx]
            for (to in 0 until 10) {
                if (to == from) continue
                val destPile = game.piles[to]
                // A run can fit several targets, so the same (from, idx) pair may appear more than
                // once in a list.
                if (destPile.isEmpty() || !destPile.last().faceUp || destPile.last().rank != mover.rank + 1) continue
                if (destPile.last().suit == mover.suit) sameSuitMoves.add(from to idx)
                else anyMoves.add(from to idx)
            }
        }
    }
    // Moves onto a same-suit card are offered whenever at least one exists; other moves are
    // offered only when there are none.
    val moves = if (sameSuitMoves.isNotEmpty()) sameSuitMoves else anyMoves
    if (moves.isEmpty()) {
        context.toast(if (game.stock.isEmpty()) "暂时没有好的走法，试试撤销" else "暂时没有好的走法，试试发新牌或撤销")
        return
    }
    // 尽量避开上一次的提示
    val pick = moves.find { !(it.first == lastHintFrom && it.second == lastHintStart) } ?: moves.first()
    setSelected(pick.first, pick.second)
    setLastHint(pick.first, pick.second)
    context.toast(if (sameSuitMoves.isNotEmpty()) "提示：可把选中的牌组接到同花色上" else "提示：可移动选中的牌组")
}

/**
 * Writes the game to Prefs as JSON under spiderSavedGame: suit count, each pile and the stock as
 * suit/rank/faceUp objects, stockDeals, completed suits, score and moves. Card ids and undo
 * history are not saved.
 */
internal fun saveGame(
    context: Context, game: Game, suitsCount: Int,
) {
    // A game without exactly ten piles is not saved. A won game clears the save instead of writing
    // it.
    if (game.piles.size != 10) return
    // 胜利后清除存档
    if (game.completed.size == 8) { Prefs.set(context, "spiderSavedGame", ""); return }
    val json = org.json.JSONObject().apply {
        put("suitsCount", suitsCount)
        // piles
        put("piles", org.json.JSONArray().apply {
            game.piles.forEach { pile ->
                put(org.json.JSONArray().apply {
                    pile.forEach { card ->
                        put(org.json.JSONObject().apply {
                            put("suit", card.suit); put("rank", card.rank); put("faceUp", card.faceUp)
                        })
                    }
                })
            }
        })
        // stock
        put("stock", org.json.JSONArray().apply {
            game.stock.forEach { card ->
                put(org.json.JSONObject().apply {
                    put("suit", card.suit); put("rank", card.rank); put("faceUp", card.faceUp)
                })
            }
        })
        put("stockDeals", game.stockDeals)
        // Completed sets are stored as their suit numbers, in the order they were collected.
        put("completedSuits", org.json.JSONArray(game.completed))
        put("score", game.score)
        put("moves", game.moves)
    }
    Prefs.set(context, "spiderSavedGame", json.toString())
}

private fun cardsFromJson(arr: org.json.JSONArray): List<Card>? {
    val list = ArrayList<Card>(arr.length())
    for (i in 0 until arr.length()) {
        // Returns null if any entry is not an object, or its suit is outside 0–3, or its rank is
        // outside 1–13, so one bad card rejects the whole save. A missing faceUp reads as
        // face-down.
        val o = arr.optJSONObject(i) ?: return null
        val suit = o.optInt("suit", -1)
        val rank = o.optInt("rank", -1)
        if (suit !in 0..3 || rank !in 1..13) return null
        // Rebuilt cards get fresh ids from newCard.
        list += newCard(suit, rank, o.optBoolean("faceUp", false))
    }
    return list
}

/**
 * Rebuilds the saved game and returns true only after every check passes. Any failed check, or an
 * exception while parsing, returns false. The checks are: suit count 1, 2 or 4; exactly ten piles;
 * at most 104 cards across piles and stock; stockDeals 0–5; at most eight completed suits, each
 * 0–3; moves 0–20000. Score is not range-checked and defaults to 0.
 */
private fun tryRestoreGame(
    context: Context, undoStack: MutableList<Game>,
    setSuitsCount: (Int) -> Unit, setGame: (Game) -> Unit,
    clearSelection: () -> Unit,
): Boolean {
    val jsonStr = Prefs.get(context, "spiderSavedGame", "")
    if (jsonStr.isEmpty()) return false
    // The return false statements inside try leave the whole function. An exception, such as one
    // from malformed JSON text, lands in the catch.
    return try {
        val obj = org.json.JSONObject(jsonStr)
        val suitsCount = obj.optInt("suitsCount", -1)
        if (suitsCount !in listOf(1, 2, 4)) return false
        val piles = obj.optJSONArray("piles") ?: return false
        if (piles.length() != 10) return false
        val parsedPiles = ArrayList<List<Card>>(10)
        var totalCards = 0
        for (i in 0 until 10) {
            val p = piles.optJSONArray(i) ?: return false
            val cards = cardsFromJson(p) ?: return false
            totalCards += cards.size
            parsedPiles += cards
        }
        val stock = obj.optJSONArray("stock")
        // A missing stock array is read as an empty stock instead of rejecting the save.
        val parsedStock = cardsFromJson(stock ?: org.json.JSONArray()) ?: return false
        // The limit is 52 × 2 = 104 cards, the size of a full deal.
        if (totalCards + parsedStock.size > 52 * 2) return false
        val stockDeals = obj.optInt("stockDeals", -1)
        if (stockDeals !in 0..5) return false
        val completedArr = obj.optJSONArray("completedSuits") ?: org.json.JSONArray()
        if (completedArr.length() > 8) return false
        val completed = ArrayList<Int>(completedArr.length())
        for (i in 0 until completedArr.length()) {
            val v = completedArr.optInt(i, -1)
            if (v !in 0..3) return false
            completed += v
        }
        val score = obj.optInt("score", 0)
        val moves = obj.optInt("moves", -1)
        if (moves !in 0..20_000) return false
        // State is written only after all checks, so a rejected save changes nothing the screen
        // holds.
        setSuitsCount(suitsCount)
        setGame(Game(parsedPiles, parsedStock, stockDeals, completed, score, moves))
        // Undo history is cleared because any snapshots in it would belong to a different game.
        undoStack.clear(); clearSelection()
        true
    } catch (e: Exception) { false }
}

/**
 * Sets the suit count and a freshly dealt game, then clears undo history, drag, selection and hint
 * so none of them refers to the old table.
 */
private fun startNewGame(
    undoStack: MutableList<Game>, context: Context,
    setSuitsCount: (Int) -> Unit, setGame: (Game) -> Unit,
    resetDrag: () -> Unit, clearSelection: () -> Unit, clearHint: () -> Unit,
    suits: Int,
) {
    setSuitsCount(suits); setGame(buildNewGame(suits))
    undoStack.clear(); resetDrag(); clearSelection(); clearHint()
    // Clearing the save means an abandoned game cannot come back on the next restore before the
    // new one is saved.
    Prefs.set(context, "spiderSavedGame", "")  // 新游戏清除存档
}

private fun toggleSound(
    context: Context, audio: GameAudio, soundOn: Boolean, setSoundOn: (Boolean) -> Unit,
) {
    // Flips the value passed in, updates state and stores the result as "1" or "0" under
    // spiderSoundOn, the format the screen reads on entry. It then mutes or unmutes the audio to
    // match.
    val next = !soundOn
    setSoundOn(next)
    Prefs.set(context, "spiderSoundOn", if (next) "1" else "0")
    audio.setMuted(!next)
    context.toast(if (next) "音乐已开启" else "音乐已静音")
}
