/*
 * Runs a Snake game on a 20×26 grid as a Compose screen, keeping all game state in remembered
 * Compose states that are passed explicitly to top-level helper functions. A LaunchedEffect keyed
 * on play state and speed-up loops while the state is "running", waiting the current interval and
 * then invoking the tick, which moves the head, grows the snake on food, or ends the game on a
 * wall or body hit. On first composition the screen loads audio and tries to restore a saved game
 * from Prefs as a paused session, falling back to a fresh three-segment snake. Direction input is
 * queued through pushDir and consumed at one step per tick.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rennono.nasagant.R
import com.rennono.nasagant.data.Prefs
import com.rennono.nasagant.ui.common.AppTopBar
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Grid size in cells; tick, randomFood and restoreGame all bound coordinates to 0 until COLS and 0
 * until ROWS.
 */
internal const val COLS = 20
internal const val ROWS = 26

internal var swipeHandled = false
internal var swipeTotalX = 0f
internal var swipeTotalY = 0f

// Up, right, down, left
private val DIRS = listOf(
    intArrayOf(0, -1), intArrayOf(1, 0), intArrayOf(0, 1), intArrayOf(-1, 0)
)

/** 蛇身一节：x/y 为格子坐标，id 只用于区分身体配色 */
data class Seg(val id: Int, val x: Int, val y: Int)

@Composable
fun SnakeScreen(onBack: () -> Unit) {
    val context = LocalContext.current

    // Snake segments with the head first; each tick assigns a new list, so the state object sees a
    // new value.
    val body = remember { mutableStateOf(emptyList<Seg>()) }
    // Food cell as [x, y]; the starting (5, 5) is replaced by resetGame or restoreGame when the
    // screen is first shown.
    val food = remember { mutableStateOf(intArrayOf(5, 5)) }
    val score = remember { mutableIntStateOf(0) }
    // Best score is stored as a string in Prefs; a missing or unparsable value gives 0.
    val best = remember { mutableIntStateOf(Prefs.get(context, "snakeBestScore", "0").toIntOrNull() ?: 0) }
    // Play state is one of "idle", "running", "paused" or "over"; only "running" keeps the tick
    // loop going.
    val playState = remember { mutableStateOf("idle") }
    val dirX = remember { mutableIntStateOf(1) }
    val dirY = remember { mutableIntStateOf(0) }
    // Queued turns as indices into DIRS, at most two entries; this is a plain deque, so changing
    // it does not recompose.
    val pendingDirs = remember { ArrayDeque<Int>() }
    // Milliseconds between ticks: 320 at the start, lowered as the score rises down to a floor of
    // 100.
    val interval = remember { mutableIntStateOf(320) }
    val accelerating = remember { mutableStateOf(false) }
    val soundOn = remember { mutableStateOf(Prefs.get(context, "snakeSoundOn", "1") == "1") }
    val showOverDialog = remember { mutableStateOf(false) }
    val confirmRestart = remember { mutableStateOf(false) }

    val audio = remember { GameAudio(context) }
    // Starts at 4 because the reset body already uses ids 1 to 3.
    val nextSegId = remember { mutableIntStateOf(4) }

    // Keyed on both values, so pausing or toggling speed-up cancels the running loop and starts a
    // new one that reads the new settings. For example, interval 320 with speed-up waits (321)/2 =
    // 160 ms, and interval 100 waits 50 ms.
    LaunchedEffect(playState.value, accelerating.value) {
        if (playState.value != "running") return@LaunchedEffect
        // Speed-up halves the tick interval (rounded up), never below 50 ms.
        var effectiveInterval = interval.intValue
        if (accelerating.value) effectiveInterval = maxOf(50, (effectiveInterval + 1) / 2)
        // The wait comes before the first tick, so resuming or starting does not move the snake
        // instantly.
        delay(effectiveInterval.toLong())
        val tick = SnakeTick(audio, playState, pendingDirs, context, body, dirX, dirY, nextSegId,
            score, interval, food, accelerating, best, showOverDialog)
        while (playState.value == "running") {
            tick()
            // The interval is read again on each pass, so a speed-up from eating takes effect on
            // the very next wait.
            effectiveInterval = interval.intValue
            if (accelerating.value) effectiveInterval = maxOf(50, (effectiveInterval + 1) / 2)
            delay(effectiveInterval.toLong())
        }
    }

    // Restore is tried before reset so a saved game takes priority; resetGame leaves playState
    // untouched, so a fresh game stays "idle" until started.
    DisposableEffect(Unit) {
        audio.setMuted(!soundOn.value)
        audio.preloadSfx(mapOf("eat" to R.raw.game_sfx_eat, "over" to R.raw.game_sfx_over,
            "click" to R.raw.game_sfx_click))
        audio.startBgm(R.raw.game_bgm_snake, false)
        if (!restoreGame(context, pendingDirs, body, food, score,
                interval, dirX, dirY, playState)) {
            resetGame(pendingDirs, context, body, nextSegId, dirX, dirY, score, interval, food)
        }
        SnakeSaveOnDispose(audio, context, playState, body, food, score, interval, dirX, dirY)
    }

    // The confirm button starts a new game directly through startGame, which also resumes the
    // background music.
    if (showOverDialog.value) {
        AlertDialog(
            onDismissRequest = { showOverDialog.value = false },
            confirmButton = { Button(onClick = { showOverDialog.value = false; startGame(audio, pendingDirs, context, body, nextSegId, dirX, dirY, score, interval, food, playState) }) { Text("再来一局") } },
            dismissButton = { Button(onClick = { showOverDialog.value = false }) { Text("知道了") } },
            title = { Text("游戏结束") }, text = { Text("本局得分 ${score.intValue}，最高纪录 ${best.intValue}") },
        )
    }

    if (confirmRestart.value) {
        AlertDialog(
            onDismissRequest = { confirmRestart.value = false },
            confirmButton = { Button(onClick = { confirmRestart.value = false; playSfx(audio, "click"); startGame(audio, pendingDirs, context, body, nextSegId, dirX, dirY, score, interval, food, playState) }) { Text("确认重新开始") } },
            dismissButton = { Button(onClick = { confirmRestart.value = false }) { Text("继续游戏") } },
            title = { Text("确认重新开始") }, text = { Text("当前对局将被重置，重新开始后得分归零。") },
        )
    }

    Scaffold(
        topBar = { AppTopBar("贪吃蛇", onBack) },
        content = { padding ->
            SnakeScreenContent(pendingDirs, audio, context, playState, dirX, dirY, body, nextSegId, score,
                interval, food, accelerating, best, soundOn, confirmRestart)(padding)
        },
    )
}

/**
 * Picks random cells up to 500 times and returns the first one not covered by the body; if every
 * try lands on the snake, it returns (0, 0) without checking the body.
 */
private fun randomFood(body: MutableState<List<Seg>>): IntArray {
    repeat(500) {
        val fx = (0 until COLS).random()
        val fy = (0 until ROWS).random()
        if (body.value.none { it.x == fx && it.y == fy }) return intArrayOf(fx, fy)
    }
    return intArrayOf(0, 0)
}

/**
 * Puts every game value back to its starting point and clears the saved game so that a stale save
 * is not restored later; playState is not changed here.
 */
private fun resetGame(
    pendingDirs: ArrayDeque<Int>, context: Context, body: MutableState<List<Seg>>, nextSegId: MutableIntState,
    dirX: MutableIntState, dirY: MutableIntState, score: MutableIntState, interval: MutableIntState,
    food: MutableState<IntArray>,
) {
    // The head is at (9, 13) facing right, with the tail extending to the left.
    body.value = listOf(Seg(1, 9, 13), Seg(2, 8, 13), Seg(3, 7, 13))
    nextSegId.intValue = 4
    dirX.intValue = 1; dirY.intValue = 0
    pendingDirs.clear()
    score.intValue = 0
    interval.intValue = 320
    food.value = randomFood(body)
    Prefs.set(context, "snakeSavedGame", "")
}

internal fun startGame(
    audio: GameAudio, pendingDirs: ArrayDeque<Int>, context: Context, body: MutableState<List<Seg>>,
    nextSegId: MutableIntState, dirX: MutableIntState, dirY: MutableIntState, score: MutableIntState,
    interval: MutableIntState, food: MutableState<IntArray>, playState: MutableState<String>,
) {
    // Setting "running" changes a key of the LaunchedEffect, which is what starts the tick loop.
    resetGame(pendingDirs, context, body, nextSegId, dirX, dirY, score, interval, food); playState.value = "running"
    audio.resumeBgm()
}

/**
 * Only switches between running and paused; "idle" and "over" are ignored. Speed-up is turned off
 * on pause and stays off when play resumes.
 */
internal fun togglePause(audio: GameAudio, playState: MutableState<String>, accelerating: MutableState<Boolean>) {
    if (playState.value == "running") {
        playState.value = "paused"; accelerating.value = false
        audio.pauseBgm()
    } else if (playState.value == "paused") {
        playState.value = "running"
        audio.resumeBgm()
    }
}

private fun gameOver(
    audio: GameAudio, playState: MutableState<String>, accelerating: MutableState<Boolean>, context: Context,
    score: MutableIntState, best: MutableIntState, showOverDialog: MutableState<Boolean>,
) {
    playState.value = "over"; accelerating.value = false
    audio.pauseBgm(); audio.playSfx("over")
    // Best score is saved only when it is strictly beaten, so a tie writes nothing.
    if (score.intValue > best.intValue) {
        best.intValue = score.intValue
        Prefs.set(context, "snakeBestScore", score.intValue.toString())
    }
    showOverDialog.value = true
}

internal fun playSfx(audio: GameAudio, key: String) { audio.playSfx(key) }

internal fun playStateValue(playState: MutableState<String>) = playState.value

/**
 * Maps a unit vector back to its DIRS index; any vector not in DIRS gives 1 (right).
 */
private fun dirIndexOf(dx: Int, dy: Int): Int {
    for (i in DIRS.indices) if (DIRS[i][0] == dx && DIRS[i][1] == dy) return i
    return 1
}

/**
 * A new turn is compared with the last queued turn rather than the current heading, so two quick
 * presses combine. Moving right, pressing up then left queues both, while pressing left directly
 * is rejected as a reversal because (1,0)+(-1,0) sums to zero.
 */
internal fun pushDir(pendingDirs: ArrayDeque<Int>, dirX: MutableIntState, dirY: MutableIntState, i: Int) {
    val last = pendingDirs.lastOrNull() ?: dirIndexOf(dirX.intValue, dirY.intValue)
    if (DIRS[last][0] + DIRS[i][0] == 0 && DIRS[last][1] + DIRS[i][1] == 0) return
    if (DIRS[last][0] == DIRS[i][0] && DIRS[last][1] == DIRS[i][1]) return
    // At most two turns wait at once; further presses are dropped until a tick consumes one.
    if (pendingDirs.size >= 2) return
    pendingDirs.addLast(i)
}

internal fun tick(
    audio: GameAudio, playState: MutableState<String>, pendingDirs: ArrayDeque<Int>, context: Context,
    body: MutableState<List<Seg>>, dirX: MutableIntState, dirY: MutableIntState, nextSegId: MutableIntState,
    score: MutableIntState, interval: MutableIntState, food: MutableState<IntArray>,
    accelerating: MutableState<Boolean>, best: MutableIntState, showOverDialog: MutableState<Boolean>,
) {
    // Only one queued turn is applied per tick, so a quick up-then-left takes two moves.
    pendingDirs.removeFirstOrNull()?.let { i ->
        dirX.intValue = DIRS[i][0]; dirY.intValue = DIRS[i][1]
    }
    // An empty body makes the tick do nothing.
    val head = body.value.firstOrNull() ?: return
    val nx = head.x + dirX.intValue; val ny = head.y + dirY.intValue
    if (nx < 0 || nx >= COLS || ny < 0 || ny >= ROWS) { gameOver(audio, playState, accelerating, context, score, best, showOverDialog); return }
    val isFood = nx == food.value[0] && ny == food.value[1]
    // When not eating, the tail cell is left unchecked because it moves away on this tick; when
    // eating, the tail stays in place. With 3 segments and no food, only indices 0 and 1 are
    // checked.
    val checkUpTo = body.value.size - if (isFood) 0 else 1
    for (i in 0 until checkUpTo) {
        if (body.value[i].x == nx && body.value[i].y == ny) { gameOver(audio, playState, accelerating, context, score, best, showOverDialog); return }
    }
    // The new list is the new head followed by the whole old body; the last element is dropped
    // below unless food was eaten.
    val next = ArrayList<Seg>(body.value.size + 1)
    next.add(Seg(nextSegId.intValue, nx, ny)); nextSegId.intValue++
    next.addAll(body.value)
    if (isFood) {
        body.value = next
        score.intValue += 10
        // Each food is worth 10 points and takes 8 ms off the interval: score 50 gives 320 - 5*8 =
        // 280, and at score 280 the formula gives 96, so the floor of 100 applies.
        interval.intValue = maxOf(100, 320 - (score.intValue / 10) * 8)
        food.value = randomFood(body)
        playSfx(audio, "eat")
    } else {
        next.removeAt(next.size - 1)
        body.value = next
    }
}

/**
 * Only running or paused games are saved; in any other state the save is cleared. Segment ids are
 * not written, and restoreGame renumbers them.
 */
internal fun saveGame(
    context: android.content.Context,
    playState: androidx.compose.runtime.MutableState<String>,
    body: androidx.compose.runtime.MutableState<List<Seg>>,
    food: androidx.compose.runtime.MutableState<IntArray>,
    score: androidx.compose.runtime.MutableIntState,
    interval: androidx.compose.runtime.MutableIntState,
    dirX: androidx.compose.runtime.MutableIntState,
    dirY: androidx.compose.runtime.MutableIntState) {
    if (playState.value != "running" && playState.value != "paused") {
        Prefs.set(context, "snakeSavedGame", ""); return
    }
    val bodyJson = JSONArray().apply {
        for (s in body.value) put(JSONObject().put("x", s.x).put("y", s.y))
    }
    val json = JSONObject()
        .put("body", bodyJson)
        .put("food", JSONArray().put(food.value[0]).put(food.value[1]))
        .put("score", score.intValue)
        .put("interval", interval.intValue)
        .put("dirX", dirX.intValue).put("dirY", dirY.intValue)
    Prefs.set(context, "snakeSavedGame", json.toString())
}

/**
 * Returns true only when every saved field passes validation, and false on any missing field,
 * out-of-range value or parse error, leaving the states unchanged in that case.
 */
private fun restoreGame(
    context: android.content.Context,
    pendingDirs: ArrayDeque<Int>,
    body: androidx.compose.runtime.MutableState<List<Seg>>,
    food: androidx.compose.runtime.MutableState<IntArray>,
    score: androidx.compose.runtime.MutableIntState,
    interval: androidx.compose.runtime.MutableIntState,
    dirX: androidx.compose.runtime.MutableIntState,
    dirY: androidx.compose.runtime.MutableIntState,
    playState: androidx.compose.runtime.MutableState<String>): Boolean {
    val raw = Prefs.get(context, "snakeSavedGame", "")
    if (raw.isEmpty()) return false
    return try {
        val json = JSONObject(raw)
        val bodyArr = json.optJSONArray("body") ?: return false
        // A saved body shorter than the starting length of 3 is treated as invalid.
        if (bodyArr.length() < 3) return false
        val newBody = mutableListOf<Seg>()
        for (i in 0 until bodyArr.length()) {
            val s = bodyArr.optJSONObject(i) ?: return false
            val x = s.optInt("x", -1); val y = s.optInt("y", -1)
            if (x < 0 || x >= COLS || y < 0 || y >= ROWS) return false
            // Segments are renumbered 1 to n in saved order, with the head first.
            newBody.add(Seg(i + 1, x, y))
        }
        val foodArr = json.optJSONArray("food") ?: return false
        val fx = foodArr.optInt(0, -1); val fy = foodArr.optInt(1, -1)
        if (fx < 0 || fx >= COLS || fy < 0 || fy >= ROWS) return false
        val savedScore = json.optInt("score", -1)
        val savedInterval = json.optInt("interval", -1)
        // The saved interval must lie inside the 100 to 320 range that tick can produce.
        if (savedScore < 0 || savedInterval < 100 || savedInterval > 320) return false
        val dx = json.optInt("dirX", 0); val dy = json.optInt("dirY", 0)
        // The direction must move along exactly one axis, so (0,0) and diagonals are both
        // rejected.
        if (dx == 0 && dy == 0 || dx != 0 && dy != 0) return false
        if (abs(dx) > 1 || abs(dy) > 1) return false

        body.value = newBody
        food.value = intArrayOf(fx, fy)
        score.intValue = savedScore; interval.intValue = savedInterval
        dirX.intValue = dx; dirY.intValue = dy
        pendingDirs.clear()
        // A restored game always starts paused, so the loop does not run until the player resumes.
        playState.value = "paused"
        true
    } catch (_: Exception) { false }
}

/**
 * Writes "1" or "0", the same encoding SnakeScreen checks when it reads snakeSoundOn at startup.
 */
internal fun toggleSound(context: android.content.Context, audio: GameAudio, soundOn: androidx.compose.runtime.MutableState<Boolean>) {
    soundOn.value = !soundOn.value
    Prefs.set(context, "snakeSoundOn", if (soundOn.value) "1" else "0")
    audio.setMuted(!soundOn.value)
}

@Composable
internal fun DpadButton(rotation: Float, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(50.dp).shadow(3.dp, CircleShape).clip(CircleShape).background(Color.White).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The triangle points up when rotation is 0; callers rotate it to point in the other
        // directions.
        Canvas(modifier = Modifier.size(14.dp, 10.dp).rotate(rotation)) {
            val path = Path().apply {
                // The apex sits at the top middle, and the base runs along the bottom edge.
                moveTo(size.width / 2, 0f); lineTo(size.width, size.height); lineTo(0f, size.height); close()
            }
            drawPath(path, Color(0x80000000))
        }
    }
}
