/*
 * Keeps the shared lock table for cosmetic colour saves, and the refusal notes that screens show
 * for them. start, holdAura and reserveOutfit widen the requested ids to whole catalog groups
 * through group before acquiring, and hand back a token or a Hold. finish or Hold.release gives
 * the token back. Each successful acquire and each effective release bumps revision on the main
 * thread. pending reads revision, so composition re-reads the locks. Tickets from ticket let
 * callers judge holds through blocks and blocksAuraSwap.
 */
package org.melmevik.polyplus.client.cosmetics.colors

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Tracks which cosmetic colour saves are in flight, so screens can wait on them and show why a save was refused.
 */
internal object ColourSaves {
    /** The message a save is refused with while another save of the same colours is still in flight. */
    const val STILL_SAVING: String = "Your colors are still saving. Try again in a moment."

    /**
     * The single lock table behind every query and hold here. Acquires always go through group, so
     * every hold covers whole catalog groups.
     */
    private val locks: ColourSaveLocks = ColourSaveLocks()

    /** Colour choices for particles, shared by every writer that saves them. */
    val particleChoices: ColourChoices = ColourChoices()

    /** The message each cosmetic id was last refused with, cleared by passing `null` to [note]. */
    private val notes: SnapshotStateMap<Int, String> = mutableStateMapOf()

    /** Bumped whenever the locks change, so observers of [pending] re-run. */
    private var revision by mutableIntStateOf(0)

    /**
     * Whether any of [ids] is held by a save in flight. Observed through [revision], so a screen reading this
     * re-reads it when the locks change.
     */
    fun pending(ids: Collection<Int>): Boolean {
        // Read the revision, not just the locks: the locks are changed by start and finish from threads that have
        // nothing to do with this composition, so nothing else re-runs it.
        revision
        // The ids are checked as given, without group. This still catches any variant of a held
        // group, because start locked every variant of that group.
        return locks.locked(ids)
    }

    /** Whether the equipped aura's colours are held by a save in flight. */
    fun auraPending(): Boolean = pending(auraHold(equippedAura()))

    /**
     * Whether swapping the aura to [next] has to wait for a save of the aura's colours, judging holds against
     * [ticket].
     */
    fun blocksAuraSwap(next: Int?, ticket: Long = Long.MAX_VALUE): Boolean =
        auraSwapBlocked(equippedAura(), next) { locks.locked(listOf(it), ticket) }

    /**
     * Hold the colour locks an outfit change to [next] needs. An empty hold when none are needed, `null` when the
     * locks could not be taken.
     */
    fun reserveOutfit(next: Int?, writesColour: Boolean): Hold? {
        // outfitColourLocks picks the ids from the equipped aura, the target [next] and whether
        // the change writes colour.
        val ids = outfitColourLocks(equippedAura(), next, writesColour)
        // An empty id list yields Hold(null), whose release does nothing, so a caller can always
        // release what it got. A failed acquire yields null instead, so the caller must check it
        // before going on.
        return if (ids.isEmpty()) Hold(null) else start(ids)?.let(::Hold)
    }

    /** The current lock ticket, for judging holds with [blocks] and [blocksAuraSwap]. */
    fun ticket(): Long = locks.ticket()

    /** Whether any of [ids] is held, judged against [ticket]. */
    fun blocks(ids: Collection<Int>, ticket: Long): Boolean = locks.locked(ids, ticket)

    /** Colour locks taken under [token]; [release] lets them go. A `null` token holds nothing. */
    class Hold internal constructor(private val token: Long?) {
        fun release() {
            // A null token skips finish entirely, so an empty hold never touches the locks or the
            // revision.
            token?.let(::finish)
        }
    }

    /** A failure carrying [STILL_SAVING], for a save refused while another is still in flight. */
    fun <T> refused(): Result<T> = Result.failure<T>(ColorSaveException(STILL_SAVING))

    /** Leave [message] under each id in [ids], or take the notes away with [message] `null`. */
    fun note(ids: Collection<Int>, message: String?) {
        // The same call both sets and clears notes. A repeated id just writes the same entry
        // again. noteFor later returns the note of the first id that has one, in the order the ids
        // iterate.
        ids.forEach { id -> if (message == null) notes.remove(id) else notes[id] = message }
    }

    /** The first note left under any of [ids], if there is one. */
    fun noteFor(ids: Collection<Int>): String? = ids.firstNotNullOfOrNull(notes::get)

    /** Hold the equipped aura's colour locks, or `null` if they could not be taken. */
    fun holdAura(): Hold? = start(auraHold(equippedAura()))?.let(::Hold)

    /** [ids] together with every variant of the catalog groups they belong to, so related cosmetics lock together. */
    fun group(ids: Collection<Int>): Set<Int> = ids.toHashSet().also { set ->
        ids.forEach { id -> CosmeticCatalog.groupContaining(id)?.variants?.forEach { set += it.id } }
    }

    /** The aura currently equipped locally. */
    private fun equippedAura(): Int? = CosmeticCatalog.localEquipped().equipped[BodySlot.Aura]

    /** Ask any screen watching this to ask again, which it will do through [pending]. */
    private fun changed() {
        // start and finish run from threads outside composition, so the increment is posted to the
        // main thread. Until it runs, pending may still see the old revision.
        ClientPlatform.runOnMain { revision++ }
    }

    /** Take the locks over the groups of [ids], returning their token, or `null` if they could not be taken. */
    fun start(ids: Collection<Int>): Long? = locks.acquire(group(ids))?.also { changed() }

    /** Release the locks taken under [token]. */
    fun finish(token: Long) {
        // The revision is bumped only when locks.release returns true, so a release that changes
        // nothing wakes no observer.
        if (locks.release(token)) changed()
    }
}
