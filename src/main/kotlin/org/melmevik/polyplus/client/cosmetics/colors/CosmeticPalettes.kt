/*
 * Turns a cosmetic's bundled palettes.json and optional manifest.json into a CosmeticPalette,
 * memoised per cosmetic and revision. load fetches both files through CosmeticAssetCache, hands
 * them to parse and stores the outcome, null included, in the shared cache that cached and
 * isSettled read back; clear empties it. designedColorway parses straight from an extracted
 * directory and never touches the cache. parse validates every field leniently, dropping bad
 * slots, colourways and stops rather than failing.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticRevision
import org.melmevik.polyplus.client.network.http.responses.CosmeticType
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads one asset bundle's `palettes.json` plus, when the bundle has one, its manifest, and parses
 * them into a [CosmeticPalette] (or null when it declares no recolourable part). Tolerant, so a
 * malformed bundle degrades to "no recolourable parts" rather than an error (a palette whose slots
 * all fail to parse is treated as absent).
 */
internal object CosmeticPalettes {

    private val LOGGER = LogManager.getLogger("PolyPlus/Palettes")
    private const val PALETTES = "palettes.json"
    private const val MANIFEST = "manifest.json"

    /**
     * The bundle kinds that keep their base ramp when the manifest declares no `variants`; any other
     * kind defaults to its first colourway instead.
     */
    private val BASE_RAMP_KINDS = setOf("item", "pet", "effect", "emote")

    /**
     * The largest `interpolate` stop count a slot may declare; a count above it is treated as absent.
     */
    private const val MAX_TONES = 16

    private const val NAMEPLATE_KIND = "nameplate"

    /**
     * The palette already cached for [cosmeticId] at its current revision, or null when there is none
     * (or it was cached for an older revision).
     */
    fun cached(cosmeticId: Int): CosmeticPalette? {
        val definition = CosmeticCatalog.getCosmeticDefinition(cosmeticId) ?: return null
        val revision = CosmeticRevision.of(definition) ?: return null
        // A null result here cannot tell "nothing cached" from "cached as having no palette";
        // isSettled draws that line.
        return cache[cosmeticId]?.takeIf { it.revision == revision }?.palette
    }

    /**
     * The resolved palette for [cosmeticId] from its bundle, or null when it has none.
     *
     * The bundle is made available through [CosmeticAssetCache] on demand (suspend). Memoised per
     * cosmetic alongside the revision, so an already-known cosmetic answers without any work, and a
     * bundle at a new revision is read again.
     */
    suspend fun load(cosmeticId: Int): CosmeticPalette? {
        val definition = CosmeticCatalog.getCosmeticDefinition(cosmeticId) ?: return null
        val revision = CosmeticRevision.of(definition)
        // A current-revision hit returns even when the stored palette is null, so a bundle that
        // failed once is not re-read until the revision changes.
        cache[cosmeticId]?.takeIf { it.revision == revision }?.let { return it.palette }

        // Emotes and unknown types carry no bundle palette.
        if (definition.type == CosmeticType.Emote || definition.type == CosmeticType.Unknown) {
            // Settled without asking CosmeticAssetCache for anything.
            cache[cosmeticId] = Entry(revision, null)
            return null
        }
        // Returns without caching, so a later call tries the download again.
        if (!CosmeticAssetCache.ensureCosmeticLoaded(cosmeticId)) return null
        return try {
            val manifest = CosmeticAssetCache.readBundleFile(cosmeticId, MANIFEST)
            // An aura without a manifest has no usable palette.
            if (definition.type == CosmeticType.Aura && manifest == null) {
                null
            } else {
                CosmeticAssetCache.readBundleFile(cosmeticId, PALETTES)?.let { parse(it, manifest) }
            }
        } catch (e: Exception) {
            LOGGER.warn("Could not read the colours of cosmetic {}", cosmeticId, e)
            // Both a parse exception and a missing palettes.json are stored as null for this
            // revision. Two concurrent loads of one id may both read the bundle, and the later put
            // wins.
            null
        }.also { cache[cosmeticId] = Entry(revision, it) }
    }

    /**
     * Drops the memoised per-cosmetic palettes.
     */
    fun clear() = cache.clear()

    /**
     * The colourway [variantKey] resolves to in the extracted bundle at [dir], or [variantKey] itself
     * when the bundle has no `palettes.json`, no parseable palette, or fails to read.
     */
    fun designedColorway(cosmeticId: Int, dir: Path, variantKey: String?): String? {
        val palettes = dir.resolve(PALETTES)
        if (!Files.isRegularFile(palettes)) return variantKey
        return try {
            // Unlike load, an aura without a manifest still parses here.
            val manifest = dir.resolve(MANIFEST).takeIf { Files.isRegularFile(it) }?.let { Files.readAllBytes(it) }
            val palette = parse(Files.readAllBytes(palettes), manifest) ?: return variantKey
            palette.designedColorway(variantKey)
        } catch (e: Exception) {
            LOGGER.warn("Could not read the colours of cosmetic {}", cosmeticId, e)
            variantKey
        }
    }

    /**
     * Whether [cosmeticId] has a cached entry for its current revision. An `Entry(revision, null)`
     * counts too: "no usable palette for this revision" is as settled as a parsed one.
     */
    fun isSettled(cosmeticId: Int): Boolean {
        val definition = CosmeticCatalog.getCosmeticDefinition(cosmeticId) ?: return false
        val revision = CosmeticRevision.of(definition) ?: return false
        return cache[cosmeticId]?.revision == revision
    }

    /**
     * The memoised per-cosmetic parse, keyed by the [CosmeticRevision] it was read at, so a bundle at
     * a new revision is re-read rather than served stale.
     */
    private class Entry(val revision: CosmeticRevision, val palette: CosmeticPalette?)

    /**
     * Shared by load, cached, isSettled and clear; a ConcurrentHashMap because load suspends and
     * may run from several coroutines.
     */
    private val cache = ConcurrentHashMap<Int, Entry>()

    /**
     * Returns null when the root is not an object, "slots" is not an array or no slot survives.
     * Malformed palette JSON throws, and load and designedColorway catch it, while a malformed
     * manifest is swallowed and treated as absent. A slot needs a string id and a valid ramp; its
     * name falls back to the id and customizable to false.
     */
    internal fun parse(palettes: ByteArray, manifest: ByteArray?): CosmeticPalette? {
        val root = objectOrNull(JsonParser.parseString(palettes.toString(Charsets.UTF_8))) ?: return null
        val slots = root.get("slots")?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
            val obj = objectOrNull(element) ?: return@mapNotNull null
            val id = obj.string("id") ?: return@mapNotNull null
            val stops = ramp(obj.get("ramp")) ?: return@mapNotNull null
            PaletteSlot(
                id = id,
                name = obj.string("name") ?: id,
                stops = stops,
                interpolate = interpolate(obj.get("interpolate"), stops.size),
                customizable = obj.get("customizable")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false,
            )
        } ?: return null
        if (slots.isEmpty()) return null

        /**
         * A colourway whose recipe is not an object is dropped, but one whose every assignment has
         * a bad ramp survives with an empty map.
         */
        val colorways = root.get("colorways")?.let(::objectOrNull)?.entrySet()?.mapNotNull { (name, recipe) ->
            val assignments = objectOrNull(recipe)?.entrySet()?.mapNotNull { (slot, value) ->
                ramp(value)?.let { slot to it }
            }?.toMap() ?: return@mapNotNull null
            name to assignments
        }?.toMap() ?: emptyMap()

        // The manifest's declared variants: each key maps to the colourway it names when that is one
        // of this palette's colourways, otherwise to null.
        val manifestRoot = manifest?.let { runCatching { objectOrNull(JsonParser.parseString(it.toString(Charsets.UTF_8))) }.getOrNull() }
        val manifestKind = manifestRoot?.string("kind")
        val declaredVariants = manifestRoot?.get("variants")?.let(::objectOrNull)
        // A nameplate with declared variants treats its first entry as its default.
        val nameplateDefault = manifestKind == NAMEPLATE_KIND && declaredVariants != null && declaredVariants.size() > 0
        /**
         * A LinkedHashMap keeps the manifest's key order, which the nameplate default relies on
         * via first().
         */
        val variants = LinkedHashMap<String, String?>()
        val defaultVariant = when {
            declaredVariants != null && declaredVariants.size() != 0 -> {
                declaredVariants.entrySet().forEach { (key, value) ->
                    val target = objectOrNull(value)?.string("palette")?.takeIf { it in colorways }
                    // Keys naming an unknown or missing colourway stay in the map with a null
                    // target rather than being dropped.
                    variants[key] = target
                }
                // Only a nameplate takes its first declared entry as the default.
                if (nameplateDefault) variants.values.first() else null
            }
            // Without declared variants, a kind that keeps no base ramp defaults to its first colourway.
            manifestKind !in BASE_RAMP_KINDS -> colorways.keys.firstOrNull()
            else -> null
        }

        return CosmeticPalette(slots, colorways, variants, defaultVariant, nameplateDefault)
    }

    /**
     * A slot's declared smooth-blend stop count (the `interpolate` field). Requires an integer in
     * `stops ≤ value ≤ MAX_TONES` with at least two stops; anything else is treated as absent.
     */
    private fun interpolate(element: JsonElement?, stops: Int): Int? {
        val primitive = element?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber } ?: return null
        // Read as a double so that 4.0 is accepted as 4 while 4.5 fails the equality test below.
        val value = primitive.asDouble
        val whole = value.toInt()
        // Example: with three ramp stops, 5 passes, 2 fails because 3 is not in 2..2, and 20 fails
        // the MAX_TONES cap; a one-stop ramp is always rejected.
        return whole.takeIf { value == it.toDouble() && stops in 2..whole && whole <= MAX_TONES }
    }

    /**
     * Parses a JSON array of colour strings into packed ints. A single non-string or unparseable
     * entry makes the whole ramp null through the non-local return out of map, and an empty array
     * also yields null.
     */
    private fun ramp(element: JsonElement?): List<Int>? {
        val array = element?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        return array.map { it.takeIf { item -> item.isJsonPrimitive && item.asJsonPrimitive.isString }?.asString?.hex() ?: return null }.takeIf { it.isNotEmpty() }
    }

    /**
     * Accepts only "#" plus six or eight hex digits. Six digits get 0xFF forced into the top byte,
     * so "#FF8800" becomes 0xFFFF8800, while eight digits keep their own top byte; for example
     * "#80FF8800" becomes 0x80FF8800, negative once narrowed to Int.
     */
    private fun String.hex(): Int? {
        if (!startsWith("#")) return null
        val digits = removePrefix("#").takeIf { it.length == 6 || it.length == 8 } ?: return null
        val value = digits.toLongOrNull(16) ?: return null
        return if (digits.length == 6) (value or 0xFF000000L).toInt() else value.toInt()
    }

    /**
     * Used wherever a JSON value may be any type, so a wrong type reads as absent instead of
     * throwing.
     */
    private fun objectOrNull(element: JsonElement): JsonObject? = element.takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Non-string values such as numbers or booleans read as absent rather than being converted.
     */
    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
}
