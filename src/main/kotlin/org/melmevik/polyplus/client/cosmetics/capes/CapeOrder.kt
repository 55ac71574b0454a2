/*
 * Keeps the user's precedence order of cape providers and which ones are enabled. Both are loaded
 * lazily from PolyPlusCosmeticsConfig on first use. Every read goes through resolved(), which
 * returns the cached array or loads it under a lock, and load() also rebuilds the enabled flags.
 * Each effective change replaces an array, then save() persists it, bumps revision for Compose
 * observers and invalidates CapeResolver.
 */
package org.melmevik.polyplus.client.cosmetics.capes

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CapeResolver

object CapeOrder {

    /** Mod default precedence. */
    private val DEFAULT_ORDER = listOf(
        CapeProvider.POLYPLUS,
        CapeProvider.OPTIFINE,
        CapeProvider.MINECRAFT_CAPES,
        CapeProvider.COSMETICA,
        CapeProvider.WYNNTILS,
        CapeProvider.OTHER,
        CapeProvider.MOJANG,
    )

    @Volatile
    private var order: Array<CapeProvider>? = null
    // Per-provider enabled flags, indexed by ordinal.
    @Volatile
    private var enabled = BooleanArray(CapeProvider.entries.size) { true }

    // Bumps on every order or enabled change.
    var revision by mutableIntStateOf(0)
        private set

    /** The full precedence list. */
    fun order(): List<CapeProvider> = resolved().toList()

    /** Providers, in order, whose source is available. */
    fun available(): List<CapeProvider> = resolved().filter { CapeSources.of(it)?.available() == true }

    /** Whether [provider] is enabled. */
    fun isEnabled(provider: CapeProvider): Boolean {
        // Forces load(), which overwrites enabled from config; without it the first read would see
        // the all-true default.
        resolved()
        return enabled[provider.ordinal]
    }

    /** Toggle a source on or off. */
    fun setEnabled(provider: CapeProvider, value: Boolean) {
        resolved()
        if (enabled[provider.ordinal] == value) return
        enabled = enabled.copyOf().also { it[provider.ordinal] = value }
        save()
    }

    /** Drag-and-drop: move [provider] to [toIndex] in the available list. */
    fun move(provider: CapeProvider, toIndex: Int) {
        if (provider == CapeProvider.POLYPLUS) return // pinned to the top
        val current = available().toMutableList()
        // Providers whose source is not available are not in the list, so they are ignored.
        if (!current.remove(provider)) return
        // Index 0 is POLYPLUS, so a move must never land above it.
        current.add(toIndex.coerceIn(1, current.size), provider)
        setOrder(current)
    }

    /** Set the order */
    fun setOrder(providers: List<CapeProvider>) {
        // Only the slots held by the given providers are refilled, and the others keep their
        // place. For example, with current [POLYPLUS, OPTIFINE, MINECRAFT_CAPES, COSMETICA] and
        // providers [COSMETICA, OPTIFINE], slots 1 and 3 become [POLYPLUS, COSMETICA,
        // MINECRAFT_CAPES, OPTIFINE].
        val current = resolved()
        val moving = providers.filterNot { it == CapeProvider.POLYPLUS }.distinct()
        val slots = current.indices.filter { current[it] in moving }
        if (slots.size != moving.size) return
        val rebuilt = current.copyOf()
        slots.forEachIndexed { i, slot -> rebuilt[slot] = moving[i] }
        // A reorder that changes nothing skips saving and invalidation.
        if (rebuilt.contentEquals(current)) return
        order = rebuilt
        save()
    }

    /** Refresh locations that depend on source availability or order. */
    fun changed() {
        // Only bumps revision; nothing is saved and CapeResolver is not invalidated.
        revision++
    }

    internal fun resolved(): Array<CapeProvider> = order ?: load()

    @Synchronized
    private fun load(): Array<CapeProvider> {
        // Another thread may have finished loading while this one waited for the lock.
        order?.let { return it }
        val saved = PolyPlusCosmeticsConfig.capeOrder
            .split(',').mapNotNull { CapeProvider.of(it.trim()) }
        // The LinkedHashSet keeps first-insertion order and drops duplicates, and unknown ids were
        // already dropped by mapNotNull. For example, saved "mojang,optifine" gives [POLYPLUS,
        // MOJANG, OPTIFINE, MINECRAFT_CAPES, COSMETICA, ...].
        val merged = LinkedHashSet<CapeProvider>()
        merged += CapeProvider.POLYPLUS  // the head slot is always ours, whatever's stored
        merged += saved                  // then the persisted order
        merged += DEFAULT_ORDER          // then the mod defaults for anything new
        merged += CapeProvider.entries   // resilience net for an enum addition
        val off = PolyPlusCosmeticsConfig.disabledCapeProviders
            .split(',')
            .mapNotNull { CapeProvider.of(it.trim()) }
            .toSet()
        // Every provider starts enabled unless its id is in the disabled list.
        enabled = BooleanArray(CapeProvider.entries.size) { i ->
            CapeProvider.entries[i] !in off
        }
        return merged.toTypedArray().also { order = it }
    }

    private fun save() {
        val current = resolved()
        // Written as comma-joined ids, the same form that load() parses.
        PolyPlusCosmeticsConfig.capeOrder = current.joinToString(",") { it.id }
        PolyPlusCosmeticsConfig.disabledCapeProviders = CapeProvider.entries
            .filterNot { enabled[it.ordinal] }
            .joinToString(",") { it.id }
        PolyPlusCosmeticsConfig.save()
        revision++
        CapeResolver.invalidate() // precedence/availability changed → re-resolve every player
    }
}
