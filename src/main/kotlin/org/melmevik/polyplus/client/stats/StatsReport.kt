/*
 * Holds one player's play time and stat totals, and computes the millisecond sums once, at
 * construction, from the world, server and day lists.
 */
package org.melmevik.polyplus.client.stats

import java.util.UUID

/**
 * Play time and vanilla stat totals for one player, with the derived sums precomputed.
 */
class StatsReport(
    val player: UUID,
    val worlds: List<RankedPlace>,
    val servers: List<RankedPlace>,
    val days: List<DayPlay>,
    val sessions: Int,
    val sessionMillis: Long,
    val totals: Map<VanillaStat, Long>,
    val blocksMined: Long,
    val itemsCrafted: Long,
    val topMined: String?,
    val topKilled: String?,
) {
    val worldMillis = worlds.sumOf { it.millis }
    val serverMillis = servers.sumOf { it.millis }
    /**
     * Only worlds and servers count toward this total, and days do not: 3000 plus 2000 gives 5000.
     */
    val totalMillis = worldMillis + serverMillis
    val weekMillis = days.sumOf { it.millis }

    /**
     * This flag ignores days, sessions and itemsCrafted, so a report that has only those set still
     * counts as empty.
     */
    val empty: Boolean = worlds.isEmpty() && servers.isEmpty() &&
        totals.values.all { it == 0L } && blocksMined == 0L
}
