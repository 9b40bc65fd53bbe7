/*
 * Sends a pairing code to the TV through TvPair, then polls for its confirmation every two seconds
 * until success, three consecutive empty answers or a 90-second deadline, and toasts the outcome.
 * Because it is a suspend function, it must run inside a coroutine.
 */
package com.rennono.nasagant.ui.scan

import android.content.Context
import android.widget.Toast
import com.rennono.nasagant.net.TvPair
import kotlinx.coroutines.delay

/** 推码后轮询等待 TV 端确认的回传，并提示最终结果。 */
internal suspend fun pairWithTv(context: Context, code: String) {
    val err = TvPair.push(context, code)
    // A non-null error from push is shown as-is, and no polling is done.
    if (err != null) { Toast.makeText(context, err, Toast.LENGTH_LONG).show(); return }
    Toast.makeText(context, "已发送，等待电视确认…", Toast.LENGTH_SHORT).show()
    // 轮询 TV 端回传：true→成功；false→重置计数继续等待；连续 3 次无结果→提示在电视上查看；超时→提示确认电视停留在配对页。
    val deadline = System.currentTimeMillis() + 90_000
    var success = false
    var gaveUp = false
    var pending = 0
    while (!success && !gaveUp && System.currentTimeMillis() < deadline) {
        delay(2_000)
        when (TvPair.ack(code)) {
            true -> success = true
            false -> pending = 0
            null -> if (++pending >= 3) gaveUp = true
        }
    }
    val msg = when {
        success -> "配对成功，TV端已完成配置"
        gaveUp -> "已发送，请在电视上查看配对结果"
        else -> "电视未在90秒内确认，请确认电视停留在配对页"
    }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
