package org.melmevik.polyplus.client.stats

/**
 * The raw numbers pulled out of one stats file.
 * [mined] and [killed] are keyed by a readable name (`stone`, `zombie`) rather than a raw id.
 */
class StatTally(
    val values: Map<VanillaStat, Long>,
    val mined: Map<String, Long>,
    val killed: Map<String, Long>,
    val crafted: Long,
)
