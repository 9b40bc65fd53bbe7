/*
 * Shows a TV-styled screen with a top bar and one row of two tiles. Each tile only forwards its
 * click to the matching callback, so navigation is left to the caller.
 */
package com.rennono.nasagant.ui.games

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.ui.tv.TvTopBar
import com.rennono.nasagant.ui.tv.tvBg
import com.rennono.nasagant.ui.tv.tvFocusable
import com.rennono.nasagant.ui.tv.tvTextPrimary

/** 小游戏列表：蜘蛛接龙 / 贪吃蛇。 */
@Composable
fun MiniGamesScreen(onBack: () -> Unit, onOpenSpider: () -> Unit, onOpenSnake: () -> Unit) {
    // Padding comes after background, so the background fills the whole screen while the content
    // is inset 40 dp on the sides and 24 dp top and bottom.
    Column(
        Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 40.dp, vertical = 24.dp),
    ) {
        TvTopBar("小游戏", onBack)
        Spacer(Modifier.height(24.dp))
        // The tiles sit in one row, 24 dp apart.
        Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            GameTile("蜘蛛接龙", onOpenSpider)
            GameTile("贪吃蛇", onOpenSnake)
        }
    }
}

/**
 * A fixed 220 by 160 dp tile with the shared game icon centered above its title.
 */
@Composable
private fun GameTile(title: String, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .tvFocusable(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .size(220.dp, 160.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No content description is given, so the title text below names the tile.
        Image(painterResource(R.drawable.ic_mini_games), null, Modifier.size(56.dp))
        Spacer(Modifier.height(12.dp))
        Text(title, color = tvTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
}
