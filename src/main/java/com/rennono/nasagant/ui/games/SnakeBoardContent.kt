/*
 * Sizes one square cell so the COLS-by-ROWS board fits its box, then draws the food and snake from
 * shared game state onto a rounded Canvas. A repeating scale animation pulses the food circle.
 * Drags on the canvas go to detectSwipe, which gets the play state, the pending-direction queue
 * and the direction values. Whenever playState is not "running", an overlay composed after the
 * Canvas shows a title, a hint or the score, plus a button that resumes through togglePause or
 * starts a fresh game through startGame.
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.RepeatMode
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.collections.ArrayDeque
import kotlin.math.abs

/** 棋盘 Canvas 渲染 + idle/暂停浮层 + 方向手势 + 叠加开始按钮。逻辑见 [startGame] 等。 */
@Composable
internal fun SnakeBoardContent(
    boxScope: BoxWithConstraintsScope,
    pendingDirs: ArrayDeque<Int>,
    playState: MutableState<String>,
    dirX: MutableIntState,
    dirY: MutableIntState,
    food: MutableState<IntArray>,
    body: MutableState<List<Seg>>,
    audio: GameAudio,
    context: Context,
    score: MutableIntState,
    accelerating: MutableState<Boolean>,
    nextSegId: MutableIntState,
    interval: MutableIntState,
    fontScale: Float,
) {
        // maxWidth and maxHeight come from the caller's BoxWithConstraints, so the board size
        // follows whatever space that box is given.
        with(boxScope) {
            // 单格尺寸：按 20x26 的棋盘取宽、高方向上较小的一格
            val cell = minOf(maxWidth / COLS, maxHeight / ROWS)
            // 棋盘显示区域的总尺寸（dp）
            val boardWidth = COLS * cell
            // Both sides use the same cell, so the board keeps the COLS:ROWS ratio and leaves
            // spare space on one axis; for example, if the width allows 18dp per column but the
            // height only 15dp per row, cell is 15dp and the board is narrower than the box.
            val boardHeight = ROWS * cell
            // 食物呼吸动画
            val foodScale by rememberInfiniteTransition(label = "foodPulse").animateFloat(
                initialValue = 1f,
                targetValue = 1.35f,
                animationSpec = infiniteRepeatable(tween(550), RepeatMode.Reverse),
                label = "foodScale"
            )
            // Canvas 画布
            Canvas(
                modifier = Modifier
                    .size(boardWidth, boardHeight)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF0A0E0A))
                    .border(2.dp, Color(0xFF1B241B), RoundedCornerShape(10.dp))
                    .pointerInput(Unit) {
                        // One turn per drag, once the summed movement passes the threshold.
                        detectSwipe(playState, pendingDirs, dirX, dirY)
                    }
            ) {
                // toPx needs the draw scope's density, so the conversion happens here; every grid
                // coordinate below is multiplied by cellPx. At 40px cells and density 1, the food
                // radius is 18px at rest and 24.3px at scale 1.35, so at its peak it spreads past
                // its 20px half-cell.
                val cellPx = cell.toPx()
                // food
                drawCircle(
                    color = Color(0xFFFF5252),
                    radius = ((cellPx - 4.dp.toPx()) / 2f) * foodScale,
                    center = Offset(
                        food.value[0] * cellPx + cellPx / 2f,
                        food.value[1] * cellPx + cellPx / 2f
                    )
                )
                // snake
                body.value.forEachIndexed { i, seg ->
                    val isHead = i == 0
                    // 蛇头单独配色，蛇身按 id 奇偶交替配色
                    val segColor = if (isHead) Color(0xFF8AE234) else if (seg.id % 2 == 0) Color(0xFF39D353) else Color(0xFF2FBF49)
                    // seg.x和seg.y本身就是格子坐标
                    drawRoundRect(
                        color = segColor,
                        //topLeft是每个小方块的绘制起点
                        topLeft = Offset(seg.x * cellPx + 1.dp.toPx(), seg.y * cellPx + 1.dp.toPx()),
                        size = Size(cellPx - 2.dp.toPx(), cellPx - 2.dp.toPx()),
                        cornerRadius = CornerRadius(if (isHead) 4.dp.toPx() else 2.dp.toPx(), if (isHead) 4.dp.toPx() else 2.dp.toPx())
                    )
                }
            }

            // idle / pause overlay
            // 非运行状态（未开始、暂停、结束）时显示提示浮层
            if (playState.value != "running") {
                // Any value other than "running" shows this overlay, including "idle", "paused"
                // and "over".
                Column(
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0x9E000000))
                        .padding(horizontal = 28.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // "over" and "paused" get their own titles, and every other state falls back
                    // to the game title; only "idle" colours it green.
                    Text(
                        if (playState.value == "over") "游戏结束" else if (playState.value == "paused") "已暂停" else "经典贪吃蛇",
                        color = if (playState.value == "idle") Color(0xFF8AE234) else Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Before the first game the hint is shown; paused and finished games show the
                    // score instead.
                    Text(
                        if (playState.value == "idle") "滑动屏幕或用方向键控制，别咬到自己" else "当前得分 ${score.value}",
                        color = Color(0xB3FFFFFF),
                        fontSize = 12.sp
                    )
                    // start button inside overlay
                    val onPauseStartClick = remember(audio, pendingDirs, context) { {
                        // The lambda reads playState.value at click time rather than when it is
                        // built, so the remembered lambda still branches on the current state; it
                        // is rebuilt only when audio, pendingDirs or context change. The click
                        // sound plays before either branch, and both "idle" and "over" lead to
                        // startGame.
                        playSfx(audio, "click")
                        // 暂停时继续，否则开始新游戏
                        if (playState.value == "paused") togglePause(audio, playState, accelerating)
                        else startGame(audio, pendingDirs, context, body, nextSegId, dirX, dirY, score, interval, food, playState)
                    } }
                    // This button is shown only inside the overlay, so it cannot be pressed while
                    // a game is running.
                    Button(
                        onClick = onPauseStartClick,
                        modifier = Modifier.height(36.dp),
                        shape = RoundedCornerShape(18.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF39D353)
                        ),
                        contentPadding = PaddingValues(horizontal = 24.dp)
                    ) {
                        // Dividing by fontScale cancels the user's font scaling: at fontScale 1.3
                        // the label is about 10.8sp, which renders the same as 14sp at scale 1, so
                        // the text stays within the 36dp-high button.
                        Text(
                            if (playState.value == "paused") "继续" else "开始",
                            fontSize = (14 / fontScale).sp
                        )
                    }
                }
            }

            }
    }
