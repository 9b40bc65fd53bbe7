/*
 * Lays out the snake game screen in Compose. A top row shows the score, the best score and the
 * sound, pause and start buttons. A board area takes the remaining height, and a bottom row holds
 * a four-way pad and a speed button. All game state lives in holders passed to the constructor;
 * this class reads them for display and hands them on to the key handler, the board, the pad
 * callbacks and the helper functions. The play state string gates input: pad presses act only
 * while it is "running", and the start button branches on "idle".
 */
package com.rennono.nasagant.ui.games

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps references to the caller's state holders rather than their values, so every read of .value
 * sees the latest game state, and writes made elsewhere recompose the parts that read them.
 */
internal class SnakeScreenContent(
    private val pendingDirs: ArrayDeque<Int>,
    private val audio: GameAudio,
    private val context: Context,
    private val playState: MutableState<String>,
    private val dirX: MutableIntState,
    private val dirY: MutableIntState,
    private val body: MutableState<List<Seg>>,
    private val nextSegId: MutableIntState,
    private val score: MutableIntState,
    private val interval: MutableIntState,
    private val food: MutableState<IntArray>,
    private val accelerating: MutableState<Boolean>,
    private val best: MutableIntState,
    private val soundOn: MutableState<Boolean>,
    private val confirmRestart: MutableState<Boolean>,
) {
    /**
     * Called like a function with the outer padding. It reads score, best, soundOn, playState and
     * accelerating during composition, so a change to any of them recomposes the screen.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Read once and passed down so labels can divide their size by it and keep a fixed visual
        // size under any system font setting.
        val fontScale = LocalDensity.current.fontScale
        // remember keeps one requester across recompositions, so the one attached below is the
        // same object the effect asks for focus.
        val rootFocus = remember { FocusRequester() }
        // Grab focus so key events reach the game.
        LaunchedEffect(Unit) { rootFocus.requestFocus() }
        // focusRequester comes before focusable so the requester targets this focusable node, and
        // the preview handler sees key events before any child does.
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .focusRequester(rootFocus)
                .focusable()
                .onPreviewKeyEvent {
                    // Builds a new handler for every key event. It gets the state holders rather
                    // than snapshots, so it sees current state. Its Boolean result tells Compose
                    // whether the event was consumed.
                    SnakeScreenKeyHandler(
                        playState,
                        pendingDirs,
                        dirX,
                        dirY,
                        audio,
                        context,
                        body,
                        nextSegId,
                        score,
                        interval,
                        food,
                        accelerating
                    )(it)
                },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Score + controls row
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Score
                Text("得分 ${score.intValue}", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Text(
                    "最高 ${best.intValue}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp
                )
                // The weighted spacer pushes the buttons to the right end of the row. The sound
                // button uses the primary color when soundOn is true and 55% alpha
                // onSurfaceVariant otherwise. Pause is enabled only in "running" or "paused".
                // Start calls startGame only from "idle"; in any other state it just sets
                // confirmRestart.
                Spacer(Modifier.weight(1f))
                // Sound toggle
                Button(
                    onClick = { toggleSound(context, audio, soundOn) },
                    modifier = Modifier.size(30.dp),
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (soundOn.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(
                            alpha = 0.55f
                        )
                    ),
                ) { MusicNoteContent(fontScale) }
                // Pause / Resume
                Button(
                    onClick = {
                        playSfx(audio, "click")
                        togglePause(audio, playState, accelerating)
                    },
                    modifier = Modifier.height(30.dp),
                    shape = CircleShape,
                    contentPadding = PaddingValues(horizontal = 14.dp),
                    enabled = playState.value == "running" || playState.value == "paused",
                ) { PauseResumeText(fontScale, playState) }
                // Start / Restart
                Button(
                    onClick = {
                        playSfx(audio, "click")
                        if (playState.value == "idle") startGame(
                            audio,
                            pendingDirs,
                            context,
                            body,
                            nextSegId,
                            dirX,
                            dirY,
                            score,
                            interval,
                            food,
                            playState
                        ) else confirmRestart.value = true
                    },
                    modifier = Modifier.height(30.dp),
                    shape = CircleShape,
                    contentPadding = PaddingValues(horizontal = 14.dp),
                ) { RestartText(fontScale) }
            }
            // weight(1f) gives this box all the height left over by the two rows, and it centers
            // the board inside that space.
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f), contentAlignment = Alignment.Center
            ) {
                // Its scope is passed as the first argument to SnakeBoardContent, which gives the
                // board access to the measured space. The board gets the same state holders as the
                // key handler, plus fontScale.
                BoxWithConstraints(contentAlignment = Alignment.Center) {
                    SnakeBoardContent(
                        this, pendingDirs, playState, dirX, dirY, food, body, audio, context, score,
                        accelerating, nextSegId, interval, fontScale
                    )
                }
            }
            // D-pad + remaining control row
            // D-pad left + spacer + speed right
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 18.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The pad is two rows, centered horizontally: the up slot alone on top, then three
                // buttons below it.
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The 50.dp spacers on both sides give the top row three slots like the
                        // row below, with the button in the middle one.
                        Spacer(Modifier.size(50.dp))
                        // Each pad button's rotation equals its direction code times 90: 0 gives
                        // 0f here, and below 3 gives 270f, 2 gives 180f and 1 gives 90f. Presses
                        // outside "running" are dropped, so the pad does nothing while idle or
                        // paused.
                        DpadButton(0f) {
                            if (playState.value == "running") pushDir(
                                pendingDirs,
                                dirX,
                                dirY,
                                0
                            )
                        }
                        Spacer(Modifier.size(50.dp))
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The bottom row sends codes 3, 2 and 1 from left to right, each through
                        // pushDir with the same pendingDirs queue that the key handler feeds.
                        DpadButton(270f) {
                            if (playState.value == "running") pushDir(
                                pendingDirs,
                                dirX,
                                dirY,
                                3
                            )
                        }
                        DpadButton(180f) {
                            if (playState.value == "running") pushDir(
                                pendingDirs,
                                dirX,
                                dirY,
                                2
                            )
                        }
                        DpadButton(90f) {
                            if (playState.value == "running") pushDir(
                                pendingDirs,
                                dirX,
                                dirY,
                                1
                            )
                        }
                    }
                }
                // This spacer pushes the speed button to the right edge.
                Spacer(Modifier.weight(1f))
                // 加速 button
                Box(
                    Modifier
                        .size(64.dp)
                        .shadow(4.dp, CircleShape)
                        .clip(CircleShape)
                        .background(
                            Color(
                                if (accelerating.value) 0xFFFF5252 else 0xFF007DFF
                            )
                        )
                        .scale(if (accelerating.value) 1.05f else 1f)
                        .pointerInput(Unit) {
                            // pointerInput keyed on Unit never restarts on recomposition. That
                            // works because the gesture code holds the state holders and reads
                            // their current values. While accelerating is true, the box turns red
                            // and grows 5%.
                            snakeTapGestures(playState, accelerating)
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Dividing by fontScale cancels font scaling. With fontScale 1.3 the size is
                    // about 10.77sp, which renders as 14dp, so the label fits the fixed 64dp
                    // circle.
                    Text(
                        "加速", color = Color.White,
                        fontSize = (14f / fontScale).sp, fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
