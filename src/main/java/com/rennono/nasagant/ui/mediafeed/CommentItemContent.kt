package com.rennono.nasagant.ui.mediafeed

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rennono.nasagant.R
import com.rennono.nasagant.net.CommentGroup
import com.rennono.nasagant.net.MediaFeedRepo

/**
 * 评论分组卡片：数量红徽章、# 分类标签，点击打开对应视频。
 */
class CommentItemContent(
    private val items: List<CommentGroup>,
    private val context: Context,
    private val repo: MediaFeedRepo,
    private val videos: MutableState<List<Video>>,
    private val currentCategory: MutableState<Category>,
    private val userData: MutableState<UserData>,
    private val feedVideos: MutableState<List<Video>>,
    private val feedVersion: MutableIntState,
    private val currentIndex: MutableIntState,
    private val currentTab: MutableIntState,
    private val playTimeMs: MutableLongState,
    private val lastPosSaveSec: MutableLongState,
    private val holdFF: MutableState<Long>,
    private val videoScale: MutableState<Float>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val g = items[index]
        // The click action is rebuilt only when the group, context or repo changes. The state
        // holders are val fields, so they are the same objects on every recomposition.
        val onClick = remember(g, context, repo) {
            commentOpenAction(
                g, videos, currentCategory, userData, feedVideos, feedVersion,
                currentIndex, currentTab, playTimeMs, lastPosSaveSec, holdFF, videoScale, context,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(Color(0xFF26262E), RoundedCornerShape(16.dp))
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = {},
                )
                .padding(18.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                modifier = Modifier.size(46.dp).background(Color(0x24FE2C55), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(painter = painterResource(R.drawable.mf_comment), null, modifier = Modifier.size(22.dp))
            }
            // weight(1f) fills the space between the icon and the trailing chevron, so the chevron
            // stays at the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Taking the leftover width with weight(1f) lets a long name ellipsize, while
                    // the category tag keeps its full size.
                    Text(nameOfPath(videos, g.path), color = Color.White, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f))
                    val cat = categoryOfPath(videos, g.path)
                    // The tag is drawn only for a non-empty category, so untagged videos show the
                    // name alone.
                    if (cat.isNotEmpty()) Text("# $cat", color = TOPIC_GOLD, fontSize = 12.sp,
                        fontWeight = FontWeight.Medium, maxLines = 1,
                        modifier = Modifier.background(Color(0x24FFD75E), RoundedCornerShape(10.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp))
                }
                // Requires a non-empty group, because last() throws on an empty list. The preview
                // text and the date below both come from the last entry.
                Text(g.items.last().text, color = Color(0xB8FFFFFF), fontSize = 14.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The badge counts every entry in the group, so three entries show "3".
                    Text(g.items.size.toString(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.background(FEED_RED, RoundedCornerShape(8.dp)).padding(horizontal = 7.dp, vertical = 1.dp))
                    Text("条留言", color = Color(0x73FFFFFF), fontSize = 12.sp)
                    Text("· " + formatDate(g.items.last().ts), color = Color(0x73FFFFFF), fontSize = 12.sp)
                }
            }
            Text("›", color = Color(0x47FFFFFF), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}
