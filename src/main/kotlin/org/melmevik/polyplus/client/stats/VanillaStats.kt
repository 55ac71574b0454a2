package org.melmevik.polyplus.client.stats

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.melmevik.polyplus.client.PolyPlusClient

/**
 * Parses a vanilla `stats/<uuid>.json` into a [StatTally]. Two on-disk formats exist: the modern
 * *nested* layout (`{"stats":{"minecraft:custom":{...}}}`) and the legacy *flat* layout
 * (`{"stat.deaths":3,...}`).
 * Both are read; both reduce to the same readable tally.
 */
object VanillaStats {
    private const val NAMESPACE = "minecraft:"
    private const val MINED_PREFIX = "stat.mineBlock."
    private const val KILLED_PREFIX = "stat.killEntity."
    private const val CRAFTED_PREFIX = "stat.craftItem."

    fun parse(text: String): StatTally {
        // Throws if the text is not valid JSON or its root is not an object.
        val root = PolyPlusClient.JSON.parseToJsonElement(text).jsonObject
        val nested = root["stats"] as? JsonObject
        // Only an object under "stats" selects the nested layout; anything else is read as flat
        // from the root.
        return if (nested != null) readNested(nested) else readFlat(root)
    }

    private fun readNested(stats: JsonObject): StatTally {
        // Builds the key "minecraft:custom"; the ids inside also carry the "minecraft:" prefix.
        val custom = counts(stats["$NAMESPACE" + "custom"])
        val values = VanillaStat.entries.associateWith { stat ->
            stat.nested.sumOf { custom["$NAMESPACE$it"] ?: 0L }
        }
        val mined = named(counts(stats["$NAMESPACE" + "mined"]))
        val killed = named(counts(stats["$NAMESPACE" + "killed"]))
        val crafted = counts(stats["$NAMESPACE" + "crafted"]).values.sum()
        return StatTally(values, mined, killed, crafted)
    }

    private fun readFlat(root: JsonObject): StatTally {
        val flat = counts(root)
        val values = VanillaStat.entries.associateWith { stat -> stat.flat.sumOf { flat[it] ?: 0L } }
        // Keys keep their full prefix here, and displayName keeps only the part after the last
        // dot.
        val mined = named(flat.filterKeys { it.startsWith(MINED_PREFIX) })
        val killed = named(flat.filterKeys { it.startsWith(KILLED_PREFIX) })
        val crafted = flat.filterKeys { it.startsWith(CRAFTED_PREFIX) }.values.sum()
        return StatTally(values, mined, killed, crafted)
    }

    /** The `id -> count` pairs of a stats category whose values are whole numbers. */
    private fun counts(element: JsonElement?): Map<String, Long> {
        val obj = element as? JsonObject ?: return emptyMap()
        // Entries that are not whole numbers, such as nested objects or decimals, are dropped.
        return obj.mapNotNull { (key, value) ->
            (value as? JsonPrimitive)?.longOrNull?.let { key to it }
        }.toMap()
    }

    /**
     * Collapses a `<category>.<id> -> count` map into a readable name -> count map, merging entries that
     * resolve to the same name.
     */
    private fun named(counts: Map<String, Long>): Map<String, Long> = HashMap<String, Long>().apply {
        // Ids that read the same are summed, so "stat.mineBlock.minecraft.stone" and
        // "minecraft:stone" both add to "stone".
        for ((key, value) in counts) merge(displayName(key), value, Long::plus)
    }

    /** `stat.mineBlock.minecraft.stone` -> `stone`; `minecraft:stone` -> `stone`. */
    private fun displayName(key: String): String =
        key.substringAfterLast(':').substringAfterLast('.').replace(WORD_BREAK, " ").replace('_', ' ').lowercase()

    private val WORD_BREAK = Regex("(?<=[a-z])(?=[A-Z])")
}
