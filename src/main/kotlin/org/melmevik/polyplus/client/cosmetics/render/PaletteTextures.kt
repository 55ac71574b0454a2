/*
 * Turns a cosmetic's texture into a recoloured copy for a given colourway or set of custom
 * colours, and hands back a texture id each frame. A caller asks `texture` (directly, or through a
 * `Look` that caches its inputs per model). `entry` either finds a cached result in `ready` or
 * queues `resolve` on the single loader thread, which composites the pixels, registers them and
 * posts `install` back through `ClientPlatform.runOnMain`. The loader itself touches `ready`,
 * `loading`, `failed`, `worn`, `bytes` and `generation` only inside those posted blocks. `install`
 * adds the result and calls `trim`, which frees least-recently-used entries beyond the budget.
 * `clear` bumps `generation` so queued results and every `Look` go stale.
 */
package org.melmevik.polyplus.client.cosmetics.render

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import net.minecraft.class_2960
import org.melmevik.plusrenderer.CosmeticAsset
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Recoloured cosmetic textures.
 *
 * Recolouring composites the cosmetic's texture on a background thread. Every wearer with the same
 * colours resolves to the same [CosmeticAsset.textureKey], so the result is computed once, shared,
 * and kept in a least-recently-used cache under a memory budget.
 *
 * [NO_COLORWAY] means "just the bound texture". It costs nothing: no lookup, no task, no upload.
 */
object PaletteTextures {
    /**
     * A colourway value meaning the cosmetic's default texture.
     */
    const val NO_COLORWAY = -1

    /** Index of the texture that is recoloured in each asset. */
    private const val TEXTURE = 0

    private val LOGGER: Logger = LoggerFactory.getLogger("polyplus/cosmetics")

    /** Off the render thread — the composite is real work. */
    private val loader: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "PolyPlus palette textures").apply { isDaemon = true }
    }

    /** Recoloured textures, least recently used first. */
    private val ready = LinkedHashMap<Long, Entry>(16, 0.75f, true)

    /** Keys with a recolouring underway, so a colourway is not composited twice. */
    private val loading = HashSet<Long>()

    /**
     * Keys whose recolouring failed, so a broken colourway is not recomposited forever.
     */
    private val failed = HashSet<Long>()

    /**
     * Which texture key each wearer's cosmetic is currently recoloured to; [trim] spares these while
     * they are in use.
     */
    private val worn = HashMap<WornKey, Long>()

    /** Bytes held by [ready], for the budget. Main-thread only. */
    private var bytes = 0L

    /** Bumped by [clear], so results started before it are not installed. */
    private var generation = 0

    /**
     * The recoloured texture for a cosmetic id, its own texture while one is being made, or `null`
     * if the id is unknown.
     *
     * It is a miss every frame until the composite finishes.
     */
    @JvmStatic
    @JvmOverloads
    fun texture(
        wearer: Long,
        cosmetic: Int,
        colorway: Int = NO_COLORWAY,
        customSlots: IntArray? = null,
        customRgb: IntArray? = null,
    ): class_2960? = texture(wearer, CosmeticAssetCache.getAttachedCosmetic(cosmetic) ?: return null, colorway, customSlots, customRgb)

    /**
     * The recoloured texture for an already-resolved [attached], or its own while one is being made.
     */
    @JvmStatic
    @JvmOverloads
    fun texture(
        wearer: Long,
        attached: AttachedCosmetic,
        colorway: Int = NO_COLORWAY,
        customSlots: IntArray? = null,
        customRgb: IntArray? = null,
    ): class_2960 {
        val cosmetic = attached.id
        val asset = attached.scene.asset

        // Nothing to choose, or no bitmaps to choose between: the model's own binding is the
        // texture, and there is nothing here to remember.
        if (asset == null || (colorway == NO_COLORWAY && (customSlots == null || customSlots.isEmpty()))) {
            // Checking for an empty map first skips building a `WornKey` when nothing is recorded.
            if (worn.isNotEmpty()) worn.remove(WornKey(wearer, cosmetic))
            return attached.texture
        }
        // Slots and colours are paired by index, so counts must match: two slots with `customRgb`
        // null gives 2 against 0, and the default texture is shown.
        if ((customSlots?.size ?: 0) != (customRgb?.size ?: 0)) return attached.texture

        // `textureKey` throws when the colourway or colours do not apply to the asset, which is
        // handled below.
        val key = try {
            asset.textureKey(TEXTURE, colorway, customSlots, customRgb).also {
                worn[WornKey(wearer, cosmetic)] = it
            }
        } catch (ex: RuntimeException) {
            // On error, [worn] keeps whatever was recorded before.
            LOGGER.debug("Cosmetic {} has no colourway {} or those custom colours", cosmetic, colorway, ex)
            return attached.texture
        }

        // Until the loader's result is installed, `entry` returns null and the wearer sees the
        // unrecoloured texture.
        return entry(key, cosmetic, attached.scene, asset, colorway, customSlots, customRgb)?.texture ?: attached.texture
    }

    /**
     * [texture] for a [Look], taking the cosmetic's id, scene, and base texture from [attached].
     */
    fun texture(look: Look, wearer: Long, attached: AttachedCosmetic, colorway: Int, colors: Map<String, Int>?): class_2960 =
        texture(look, wearer, attached.id, attached.scene, attached.texture, colorway, colors)

    /**
     * The recoloured texture for a worn cosmetic, resolved through [look].
     *
     * This keeps the resolution cached per model, and calls [rekey] whenever the generation, asset,
     * base texture, colourway, or custom colours change.
     */
    fun texture(
        look: Look,
        wearer: Long,
        cosmetic: class_2960,
        scene: CosmeticScene,
        base: class_2960,
        colorway: Int,
        colors: Map<String, Int>?,
    ): class_2960 {
        val asset = scene.asset
        // `asset`, `base` and `colors` are compared by identity, so a new map with the same
        // contents still triggers `rekey`; a `generation` bump from `clear` invalidates every
        // `Look` at once.
        if (look.generation != generation || look.asset !== asset || look.base !== base ||
            look.colorway != colorway || look.colors !== colors
        ) {
            rekey(look, wearer, cosmetic, asset, base, scene.paletteSlots, colorway, colors)
        }

        val shown = look.asset
        // An unkeyed look either has nothing to recolour or failed `textureKey` in `rekey`, and
        // shows the base texture.
        if (!look.keyed || shown == null) return base
        val held = look.entry
        // `live` turns false when `trim`, `drop` or a replacing `install` removes the entry, so a
        // held entry is trusted only while it is still in `ready` and its texture still
        // registered.
        if (held != null && held.live && RemoteTextures.isRegistered(held.texture)) {
            held.used = System.nanoTime() // keep the budget honest about what is on screen
            return held.texture
        }

        look.entry = null // the binding is gone; pick it up again, or fall back to the default
        // A key recorded in `failed` is not retried; unkeying the look makes later frames return
        // `base` at the check above without reaching this lookup.
        if (failed.contains(look.key)) {
            look.keyed = false
            return base
        }

        val entry = entry(look.key, cosmetic, scene, shown, look.colorway, look.slots, look.rgb) ?: return base
        look.entry = entry
        return entry.texture
    }

    /**
     * Records what [look] is resolved for and works out its texture key, or leaves it unkeyed when
     * there is nothing to recolour or the colours don't apply.
     */
    private fun rekey(
        look: Look,
        wearer: Long,
        cosmetic: class_2960,
        asset: CosmeticAsset?,
        base: class_2960,
        paletteSlots: List<String>,
        colorway: Int,
        colors: Map<String, Int>?,
    ) {
        // Storing the inputs first lets the next call's comparison match them even when keying
        // fails below, so a bad colourway is not re-keyed every frame.
        look.generation = generation
        look.asset = asset
        look.base = base
        look.colorway = colorway
        look.colors = colors
        // Cleared so a key change never shows an entry made for the previous key.
        look.entry = null
        look.keyed = false

        // A null result is treated as no custom colours, both in the check below and for `slots`
        // and `rgb`.
        val custom = CustomColors.of(paletteSlots, colors)
        look.slots = custom?.slots
        look.rgb = custom?.rgb

        when {
            asset == null || (colorway == NO_COLORWAY && custom == null) -> if (worn.isNotEmpty())
                worn.remove(WornKey(wearer, cosmetic))

            else -> {
                // On failure the look stays unkeyed, so `texture` returns `base`, but `worn` keeps
                // any key recorded earlier for this wearer.
                look.key = try {
                    asset.textureKey(TEXTURE, colorway, custom?.slots, custom?.rgb)
                } catch (ex: RuntimeException) {
                    LOGGER.debug("Cosmetic {} has no colourway {} or those custom colours", cosmetic, colorway, ex)
                    return
                }
                look.keyed = true
                // Recording the key lets `trim` spare this texture while it is being drawn.
                worn[WornKey(wearer, cosmetic)] = look.key
            }
        }
    }

    /**
     * The recoloured-texture cache entry for [key], or `null` while one is being made.
     */
    private fun entry(
        key: Long,
        cosmetic: class_2960,
        scene: CosmeticScene,
        asset: CosmeticAsset,
        colorway: Int,
        slots: IntArray?,
        rgb: IntArray?,
    ): Entry? {
        val entry = ready[key]
        if (entry != null && RemoteTextures.isRegistered(entry.texture)) {
            entry.used = System.nanoTime() // least recently used first
            return entry
        }
        // A cached entry whose texture is no longer registered is dropped and made again.
        if (entry != null) drop(key)
        // `loading.add` returns false when the key is already queued, so many wearers sharing one
        // colourway start only one composite.
        if (scene.closed || failed.contains(key) || !loading.add(key)) return null

        // The arrays are copied since the caller may change them before the loader runs.
        resolve(key, cosmetic, scene, asset, colorway, slots?.copyOf(), rgb?.copyOf())
        return null
    }

    /**
     * Forgets which textures [wearer] is wearing.
     */
    @JvmStatic
    fun forget(wearer: Long) {
        // Removing through the key view drops the whole mapping for every cosmetic of that wearer.
        worn.keys.removeIf { it.wearer == wearer }
    }

    /**
     * Forgets every recolouring and frees their textures.
     */
    @JvmStatic
    fun clear() {
        // In-flight tasks compare their captured stamp with this value and discard results started
        // before the clear.
        generation++
        for (key in ready.keys.toList()) drop(key)
        loading.clear()
        failed.clear()
        worn.clear()
    }

    /**
     * Runs on the main thread up to `loader.execute`; the lambda runs later on the loader thread
     * with the copied arrays.
     */
    private fun resolve(key: Long, cosmetic: class_2960, scene: CosmeticScene, asset: CosmeticAsset, colorway: Int, slots: IntArray?, rgb: IntArray?) {
        // Captured here, before queueing, so the posted callbacks can tell whether a `clear`
        // happened in between.
        val stamp = generation
        loader.execute {
            val rgba: ByteArray
            val info = IntArray(3)
            try {
                // `textureInfo` returns the byte size of the pixel buffer and fills `info`, whose
                // first two values go to `registerPixels`; `resolveTexture` then writes the
                // recoloured pixels into `rgba`.
                rgba = ByteArray(asset.textureInfo(TEXTURE, info))
                asset.resolveTexture(TEXTURE, colorway, slots, rgb, null, rgba)
            } catch (ex: RuntimeException) {
                // The scene may have been freed while this was queued.
                val freed = scene.closed
                if (freed) LOGGER.debug("Skipped recolouring cosmetic {} after it was freed", cosmetic, ex)
                else LOGGER.warn("Could not recolour cosmetic {}", cosmetic, ex)

                ClientPlatform.runOnMain {
                    // After a `clear`, `loading` and `failed` were already emptied, so a stale
                    // failure must not be recorded.
                    if (stamp != generation) return@runOnMain

                    // Only a real failure is remembered; a freed scene can be tried again.
                    loading.remove(key)
                    if (!freed) failed.add(key)
                }
                return@execute
            }

            val bound = try {
                // The key is printed as unsigned hex, so a key of -1 becomes
                // `palette_ffffffffffffffff` and every key gives a distinct, sign-free path.
                RemoteTextures.registerPixels(
                    class_2960.method_60655("polyplus", "cosmetics/palette_${key.toULong().toString(16)}"),
                    info[0], info[1], rgba,
                )
            } catch (ex: RuntimeException) {
                LOGGER.debug("Recolouring cosmetic {} didn't reach the main thread; it will be retried", cosmetic, ex)
                // Taking the key out of `loading` without marking it failed lets the next `entry`
                // call queue it again.
                ClientPlatform.runOnMain { if (stamp == generation) loading.remove(key) }
                return@execute
            }

            ClientPlatform.runOnMain {
                // `install` is called only for results from the current generation.
                if (stamp == generation) install(key, Entry(bound, rgba.size.toLong()))
                // A stale result: free it unless its key is in use again.
                else if (!ready.containsKey(key) && !loading.contains(key)) RemoteTextures.release(bound)
            }
        }
    }

    private fun install(key: Long, entry: Entry) {
        loading.remove(key)
        // An entry already under this key leaves the byte count and is marked not live, so any
        // `Look` holding it resolves again.
        ready.remove(key)?.let {
            it.live = false
            bytes -= it.bytes
        }
        ready[key] = entry
        bytes += entry.bytes
        // The new entry sits at the tail of `ready`, so `trim` reaches it last.
        trim()
    }

    /**
     * Frees least-recently-used entries until the cache is back under budget, sparing entries that
     * are worn and were used within [IN_USE_NANOS].
     */
    private fun trim() {
        // With `BUDGET_BYTES` at 64 MiB (67,108,864 bytes), nothing is freed until the total
        // passes that.
        if (bytes <= BUDGET_BYTES) return
        val now = System.nanoTime()
        // A snapshot of worn keys; several wearers of one colourway collapse into one element.
        val wanted = worn.values.toHashSet()
        val each = ready.entries.iterator()
        while (bytes > BUDGET_BYTES && each.hasNext()) {
            val (entryKey, entry) = each.next()
            // Example: at 70 MiB, a first entry of 4 MiB that is worn and used one second ago is
            // skipped, and a next unworn 8 MiB entry is freed, leaving 62 MiB and ending the loop.
            if (entryKey in wanted && now - entry.used < IN_USE_NANOS) continue
            each.remove()
            entry.live = false
            bytes -= entry.bytes
            RemoteTextures.release(entry.texture)
        }
    }

    private fun drop(key: Long) {
        val entry = ready.remove(key) ?: return
        entry.live = false
        bytes -= entry.bytes
        RemoteTextures.release(entry.texture)
    }

    /**
     * Data class equality over both fields is what makes `worn` lookups and removals by a freshly
     * built key work.
     */
    private data class WornKey(val wearer: Long, val cosmetic: class_2960)

    /** A texture bound to the GPU, and what it cost to make. Main-thread only. */
    class Entry(val texture: class_2960, val bytes: Long) {
        /**
         * Starts at creation time, so a just-installed entry counts as recently used for the
         * `IN_USE_NANOS` test in `trim`.
         */
        var used = System.nanoTime()
        var live = true
    }

    /**
     * A model's cached view of what is being worn.
     *
     * Lets [texture] fetch it without looking anything up again.
     */
    class Look {
        /**
         * These four hold the inputs of the last `rekey`, compared on each call to decide whether
         * to rekey.
         */
        internal var asset: CosmeticAsset? = null
        internal var base: class_2960? = null
        internal var colorway = NO_COLORWAY
        internal var colors: Map<String, Int>? = null

        /**
         * Custom slot indices and colours from `CustomColors.of`, passed on to `entry` when a
         * composite is needed.
         */
        internal var slots: IntArray? = null
        internal var rgb: IntArray? = null

        /**
         * Only meaningful when [keyed].
         */
        internal var key = 0L

        /**
         * True only after `rekey` got a key from `textureKey`; `texture` also clears it when the
         * key is found in `failed`.
         */
        internal var keyed = false
        /**
         * The cached entry last returned for `key`, reused while it stays live and registered.
         */
        internal var entry: Entry? = null

        /**
         * Starts stale so the first [texture] call resolves everything.
         */
        internal var generation = -1
    }

    /**
     * Memory budget for [ready], in bytes.
     */
    private const val BUDGET_BYTES = 64L shl 20

    /**
     * How recently a worn entry must have been used for [trim] to spare it.
     */
    private const val IN_USE_NANOS = 2_000_000_000L
}
