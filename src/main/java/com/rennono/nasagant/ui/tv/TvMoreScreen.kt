/*
 * Builds the TV "more features" screen: a top bar that calls onBack, then a five-column lazy grid
 * of service tiles in the order fixed by TV_MORE_IDS. Each tile gets its label from Services.byId
 * and its icon from GridIcons by the same id. A click passes that id to onOpenService. The id list
 * is worked out once, when the file's top-level values are first set up.
 */
package com.rennono.nasagant.ui.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.data.Services
import com.rennono.nasagant.ui.main.GridIcons

/**
 * TV 版「更多功能」页收录的服务 id。
 */
private val TV_MORE_SET = setOf(1, 4, 5, 6, 7, 31, 10, 12, 18, 24, 32, 21, 23, 25, 26, 16, 27, 28)

// TV「更多」网格的 id 固定排序：优先按全局 DEFAULT_ORDER 出现顺序，
// DEFAULT_ORDER 里没有的 id 再按 TV_MORE_SET 的顺序补在后面。
private val TV_MORE_IDS = Services.DEFAULT_ORDER.filter { it in TV_MORE_SET } +
    TV_MORE_SET.filter { it !in Services.DEFAULT_ORDER }

@Composable
fun TvMoreScreen(onBack: () -> Unit, onOpenService: (Int) -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .background(tvBg)
            .padding(horizontal = 40.dp, vertical = 24.dp),
    ) {
        // The top bar gets the back callback; the 16 dp spacer then separates it from the grid.
        TvTopBar("更多功能", onBack)
        Spacer(Modifier.height(16.dp))
        // The column count stays at five whatever the screen width. Rows are filled left to right
        // in list order.
        LazyVerticalGrid(
            columns = GridCells.Fixed(5),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            items(TV_MORE_IDS) { id ->
                val service = Services.byId(id)
                // If the id has no service, the label is blank, but the tile still shows its icon
                // and still opens the id when clicked.
                val label = service?.label ?: ""
                // 只显示图标和名称，点击打开该服务。
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .tvFocusable(shape = RoundedCornerShape(12.dp))
                        .clickable { onOpenService(id) }
                        .padding(vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The content description is null because the text label below carries the
                    // name.
                    Image(painterResource(GridIcons.iconResOf(id)), null, Modifier.size(52.dp))
                    Spacer(Modifier.height(10.dp))
                    // Keeping the label to one line with an ellipsis stops long names from making
                    // some tiles taller than others.
                    Text(
                        label,
                        color = tvTextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
