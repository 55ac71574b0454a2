/*
 * Takes a zip archive held in memory and reduces two of its JSON entries to an ordered list of
 * slot ids and badge placement codes. read scans the archive once and parses each matching entry.
 * It then takes a bundle-wide placement and per-variant overrides from the manifest, and slot ids
 * from the palettes file. Each lookup uses a safe cast, so a wrong shape falls back to a default
 * instead of throwing. The resulting instance is immutable and answers badge and slot queries from
 * its fields.
 */
package org.melmevik.polyplus.client.nameplate.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream

/**
 * The slice of a bundle that client rendering needs: the palette's slot ids in order, and
 * where the badge goes. The two files are parsed by hand.
 */
class NameplateBundleInfo(
    /** Slot ids in palette order. */
    val slots: List<String>,
    /** Placement of the badge for a plain bundle; see the [BADGE_*][Companion] constants. */
    private val badge: Int,
    /** The same, per wear variant. */
    private val variantBadges: Map<String, Int>,
) {
    /** The badge placement for [variant], falling back to the bundle-wide one. */
    fun badge(variant: String?): Int = variantBadges[variant] ?: badge

    /** The palette slot index for [key], which is a slot id or an already-resolved index. */
    fun slot(key: String): Int {
        // A matching id wins over a numeric reading, and duplicate ids resolve to the first.
        // Otherwise a number counts only inside the list: with three slots, "2" gives 2, while "3"
        // and "abc" give -1.
        val at = slots.indexOf(key)
        if (at >= 0) return at
        val index = key.toIntOrNull()
        return if (index != null && index in slots.indices) index else -1
    }

    companion object {
        /**
         * Placement codes returned by badge; reserve is also the default when the manifest names
         * none.
         */
        const val BADGE_RESERVE = 0

        const val BADGE_CARRIED = 1

        const val BADGE_PLACED = 2

        private const val MANIFEST = "manifest.json"
        private const val PALETTES = "palettes.json"

        /** Per-entry read cap. */
        private const val MAX_ENTRY_BYTES = 1024 * 1024

        /**
         * Reads the manifest and palettes out of a bundle archive. A file that is missing or
         * fails to parse is treated as absent, so its fields fall back to their defaults.
         */
        fun read(bytes: ByteArray, json: Json): NameplateBundleInfo {
            var manifest: JsonElement? = null
            var palettes: JsonElement? = null

            ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                while (true) {
                    // Names must match exactly, so only root-level manifest.json and palettes.json
                    // are read; a later entry with the same name overwrites the earlier parse.
                    val entry = zip.nextEntry ?: break
                    if (entry.isDirectory) continue
                    val name = entry.name
                    if (name != MANIFEST && name != PALETTES) continue

                    // Reads at most 1 MiB of the entry, so a longer entry is cut short.
                    val data = zip.readNBytes(MAX_ENTRY_BYTES)
                    val parsed =
                        runCatching { json.parseToJsonElement(data.decodeToString()) }.getOrNull()
                    if (name == MANIFEST) manifest = parsed else palettes = parsed
                }
            }

            val m = manifest as? JsonObject
            val badge = placement(m?.get("badge"), BADGE_RESERVE)
            // A missing or non-object variants value gives no overrides.
            val variants = (m?.get("variants"))?.let { it as? JsonObject } ?: emptyMap()
            // A variant without a valid placement of its own inherits the bundle-wide one, not
            // reserve.
            val variantBadges = variants.mapValues { placement((it.value as? JsonObject)?.get("badge"), badge) }

            val slots = (palettes as? JsonObject)?.get("slots")
                ?.let { it as? JsonArray }
                ?.map { ((it as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull ?: "" }
                ?: emptyList()

            return NameplateBundleInfo(slots, badge, variantBadges)
        }

        private fun placement(badge: JsonElement?, fallback: Int): Int =
            when ((badge as? JsonObject)?.get("placement")?.let { it as? JsonPrimitive }?.contentOrNull) {
                "carried" -> BADGE_CARRIED
                "placed" -> BADGE_PLACED
                "reserve" -> BADGE_RESERVE
                else -> fallback
            }

        /**
         * With no slots, slot always returns -1, and with no variants, badge always returns
         * reserve.
         */
        val EMPTY = NameplateBundleInfo(emptyList(), BADGE_RESERVE, emptyMap())
    }
}
