package org.melmevik.polyplus.client.stats

import org.melmevik.polyplus.client.PolyPlusClient
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * Parses vanilla stats files into [StatTally] totals. Both layouts are read here: the flat dotted
 * keys and the `"stats": {...}` wrapper.
 */
internal object VanillaStats {
    private const val NAMESPACE = "minecraft:"
    private const val MINED_PREFIX = "stat.mineBlock."
    private const val KILLED_PREFIX = "stat.killEntity."
    private const val CRAFTED_PREFIX = "stat.craftItem."

    fun parse(text: String): StatTally {
        // Malformed JSON, or a root that is not an object, throws here.
        val root = PolyPlusClient.JSON.parseToJsonElement(text).jsonObject
        val nested = root["stats"] as? JsonObject
        // Only an object-valued "stats" selects the nested layout; anything else is read as flat.
        return if (nested != null) readNested(nested) else readFlat(root)
    }

    // --- nested layout: { "stats": { custom?, mined?, crafted?, killed? } } ---

    private fun readNested(stats: JsonObject): StatTally {
        val custom = counts(stats["${NAMESPACE}custom"])
        // Every VanillaStat gets an entry; its listed ids are summed, with absent ids counting as
        // 0.
        val byStat = VanillaStat.entries.associateWith { stat ->
            stat.nested.sumOf { custom["$NAMESPACE$it"] ?: 0L }
        }
        return StatTally(
            byStat = byStat,
            mined = named(counts(stats["${NAMESPACE}mined"])),
            killed = named(counts(stats["${NAMESPACE}killed"])),
            craftedItems = counts(stats["${NAMESPACE}crafted"]).values.sum(),
        )
    }

    // --- flat layout: { "stat.mineBlock.x": n, "stat.walkOneCm": n, ... } ---

    private fun readFlat(root: JsonObject): StatTally {
        val flat = counts(root)
        val byStat = VanillaStat.entries.associateWith { stat ->
            stat.flat.sumOf { flat[it] ?: 0L }
        }
        return StatTally(
            byStat = byStat,
            mined = named(flat.filterKeys { it.startsWith(MINED_PREFIX) }),
            killed = named(flat.filterKeys { it.startsWith(KILLED_PREFIX) }),
            craftedItems = flat.filterKeys { it.startsWith(CRAFTED_PREFIX) }.values.sum(),
        )
    }

    /** The integer-valued entries of an object; non-numeric values (e.g. `"stats": null`) drop out. */
    private fun counts(element: JsonElement?): Map<String, Long> =
        (element as? JsonObject)
            ?.mapNotNull { (key, value) -> (value as? JsonPrimitive)?.longOrNull?.let { key to it } }
            ?.toMap()
            ?: emptyMap()

    /** Re-keys raw ids (`minecraft:diamond_ore`, `minecraft:mineBlock.coal_ore`) to display names, summing collisions. */
    private fun named(counts: Map<String, Long>): Map<String, Long> {
        val out = HashMap<String, Long>()
        // Different raw ids with the same display name add up, e.g. 3 and 2 give 5.
        for ((key, count) in counts) out.merge(displayName(key), count, Long::plus)
        return out
    }

    /** `minecraft:diamond_ore` -> "diamond ore"; the flat `mineBlock.coal_ore` -> "coal ore". */
    private fun displayName(key: String): String {
        val id = key.substringAfterLast(':')
        // Flat keys keep their "stat.mineBlock." prefix until here, where only the text after the
        // last dot survives.
        val path = id.substringAfterLast('.')
        return path.replace(WORD_BREAK, " ").replace('_', ' ').lowercase()
    }

    /**
     * Declared below its users, but it is set when the object initializes, before any call.
     */
    private val WORD_BREAK = Regex("(?<=[a-z])(?=[A-Z])") // split camelCase: mineBlock -> "mine Block"
}
