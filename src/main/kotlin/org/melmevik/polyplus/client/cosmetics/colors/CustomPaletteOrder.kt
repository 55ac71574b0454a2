/*
 * Keeps per-account palette stamps in memory, loads them lazily from a JSON file on first use, and
 * writes them back after every change. mark and raise read the cached state through load, work out
 * new stamps, and pass them to store. store trims each account, swaps the cache, then saves. Every
 * public method is synchronized on the object, so the cache and the next counter change one call
 * at a time.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import java.io.File
import java.util.UUID
import kotlin.math.max

import net.fabricmc.loader.api.FabricLoader

import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import kotlinx.serialization.Serializable

/**
 * Remembers, per account, a stamp for each custom palette that was marked or raised, so palettes
 * can be ordered by how recently they were marked. Kept in `polyplus/custom_palette_order.json`
 * under the game directory; newer marks get higher stamps.
 */
object CustomPaletteOrder {

    private val LOGGER = LogManager.getLogger("polyplus/colors")

    /** Most stamps kept per account; the oldest drop off. */
    private const val MAX_PER_ACCOUNT = 512

    @Serializable
    private data class State(
        /** The stamp the next mark will use. */
        val next: Long = 1L,
        /** Account id -> cosmetic id -> stamp. */
        val accounts: Map<String, Map<Int, Long>> = emptyMap(),
    )

    private var state: State? = null

    private val file: File
        get() = File(FabricLoader.getInstance().gameDir.toFile(), "polyplus/custom_palette_order.json")

    /** Zero when the palette was never marked for this account. */
    @Synchronized
    fun of(account: UUID, cosmeticId: Int): Long =
        load().accounts[account.toString()]?.get(cosmeticId) ?: 0L

    /** Stamps all given palettes with the same fresh stamp. */
    @Synchronized
    fun mark(account: UUID, cosmeticIds: Collection<Int>) {
        if (cosmeticIds.isEmpty()) return
        val current = load()
        // Ids marked together share one stamp: with next at 7, marking {3, 5} stamps both with 7
        // and sets next to 8.
        store(current, account, cosmeticIds.associateWith { current.next }, current.next + 1)
    }

    /** Raises a palette's stamp to [stamp] if it is lower, keeping the next stamp above it. */
    @Synchronized
    fun raise(account: UUID, cosmeticId: Int, stamp: Long) {
        if (stamp <= 0) return
        val current = load()
        // A stamp is never lowered, and an equal stamp is left as it is.
        if ((current.accounts[account.toString()]?.get(cosmeticId) ?: 0L) >= stamp) return
        // Next stays above the raised stamp: raising to 10 while next is 4 sets next to 11, so
        // later marks still rank newer.
        store(current, account, mapOf(cosmeticId to stamp), max(current.next, stamp + 1))
    }

    private fun store(current: State, account: UUID, wrought: Map<Int, Long>, next: Long) {
        // Entries in wrought replace any earlier stamp for the same id.
        val marks = (current.accounts[account.toString()] ?: emptyMap()) + wrought
        // Only the newest MAX_PER_ACCOUNT stamps are kept.
        val kept = marks.entries.sortedByDescending { it.value }.take(MAX_PER_ACCOUNT)
            .associate { it.key to it.value }
        val updated = State(next, current.accounts + (account.toString() to kept))
        // The cache is replaced before the write, so a failed save keeps the change in memory and
        // the next store writes it.
        state = updated
        try {
            writeAtomically(file, PolyPlusClient.JSON.encodeToString(State.serializer(), updated))
        } catch (t: Exception) {
            LOGGER.warn("Couldn't save the custom colour order; it will be saved with the next change", t)
        }
    }

    /**
     * A missing or unreadable file gives an empty State, which is cached so that the file is read
     * at most once.
     */
    private fun load(): State = state ?: (runCatching {
        if (file.exists()) PolyPlusClient.JSON.decodeFromString(State.serializer(), file.readText()) else null
    }.getOrNull() ?: State()).also { state = it }

}
