/*
 * Stand-in for the product's web site (nasagent.example): the donate switch at /reward/reward.php that App reads
 * at start. The switch is the site's setting; it starts on.
 */
package com.rennono.nasagant.stubs

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

object NasagentSite {
    @Volatile
    var rewardEnabled = true

    /** How many times the switch was read. */
    val rewardReads = AtomicInteger()

    fun handle(req: StubRequest): StubResponse = when (req.path) {
        "/reward/reward.php" -> {
            rewardReads.incrementAndGet()
            StubResponse.json(JSONObject().put("enabled", rewardEnabled))
        }
        else -> StubResponse.text("not found", 404)
    }
}
