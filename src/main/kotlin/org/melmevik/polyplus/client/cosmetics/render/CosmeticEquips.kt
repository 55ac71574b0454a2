/*
 * Tracks equip cues per wearer so a freshly equipped cosmetic or bonus can be flagged while it
 * renders. The edits come in through changed and bonusesChanged, which defer their work to the
 * main thread before touching the shared cue tables. During rendering, seen registers each wearer
 * for the frame, and events and bonusEvents query the tables, returning 128 while a cue is drawn.
 * Bonus occupancy keeps two slots per account and is worked out by bonusCueChanges. A world unload
 * clears all state, and events prunes old cues every PRUNE_FRAMES frames.
 */
package org.melmevik.polyplus.client.cosmetics.render

import java.util.HashMap
import java.util.UUID
import net.minecraft.class_310
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.cosmetics.sets.BonusEffect
import org.melmevik.polyplus.client.cosmetics.sets.BonusState
import org.melmevik.polyplus.client.gui.preview.PreviewTryOn
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import org.melmevik.polyplus.client.network.http.responses.BonusRef
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.CosmeticClock

/**
 * Bookkeeping for equip cues per wearer: [changed] records an equipped-set edit, and [seen]
 * registers a wearer for this frame.
 */
object CosmeticEquips {
    /** Frames between prune sweeps. */
    private const val PRUNE_FRAMES = 600

    /**
     * Holds one cue slot per BodySlot value, indexed by ordinal, so adding a BodySlot grows this
     * table.
     */
    private val cues = EquipCues(BodySlot.values().size)
    /**
     * Holds two bonus slots, which must match the emptyBonusSlots(2) size used in bonusesChanged,
     * since the slot indices from that array index this table.
     */
    private val bonusCues = EquipCues(2)

    /** Per-wearer bonus occupancy: slot index to the [BonusRef.id] held there, or [NO_BONUS]. A held bonus skips its equip cue. */
    private val bonusSlots = HashMap<UUID, IntArray>()

    /** The last frame a prune sweep ran. */
    private var prunedFrame = 0

    init {
        // Clears cues and occupancy when a world unloads, so nothing from the old world carries
        // over into the next one.
        object : EventHandler<WorldEvent.Unload>() {
            override fun handle(event: WorldEvent.Unload) = false.also {
                cues.clear()
                bonusCues.clear()
                bonusSlots.clear()
            }

            override fun getEventClass() = WorldEvent.Unload::class.java
        }.register()
    }

    /**
     * Call after a player's equipped set changes: records an equip cue for [slot], with
     * [cosmeticId] the newly worn item or null when the slot was cleared. Ignored for
     * [BodySlot.Unknown].
     */
    fun changed(player: UUID, slot: BodySlot, cosmeticId: Int?) {
        if (slot == BodySlot.Unknown) return
        // Deferred to the main thread so the cue table is only edited there; the timestamp is read
        // when the task runs, not when changed is called.
        ClientPlatform.runOnMain { cues.changed(wearerOf(player), slot.ordinal, cosmeticId, CosmeticClock.seconds()) }
    }

    /**
     * Call after a player's bonuses change: keeps the per-wearer occupancy in step and records an
     * equip cue change in every slot whose bonus ended or newly went active.
     */
    fun bonusesChanged(player: UUID, before: List<BonusRef>, after: List<BonusRef>) {
        ClientPlatform.runOnMain {
            // Creates an empty occupancy on demand; the removal below drops it again once every
            // slot is free, so idle players do not stay in the map.
            val slots = bonusSlots.getOrPut(player) { emptyBonusSlots(2) }
            // Mutates slots in place: for example, slots [NO_BONUS, NO_BONUS] with before empty
            // and after holding id 5 becomes [5, NO_BONUS] and yields (0, -5), which records a cue
            // with target -5 in bonus slot 0.
            val changes = bonusCueChanges(slots, before, after)
            if (slots.all { it == NO_BONUS }) bonusSlots.remove(player)
            if (changes.isEmpty()) return@runOnMain
            val wearer = wearerOf(player)
            val now = CosmeticClock.seconds()
            for ((slot, target) in changes) bonusCues.changed(wearer, slot, target, now)
        }
    }

    private fun wearerOf(player: UUID): Long {
        // For the local player, the account comes from the id read off the client instance, and
        // stays [player] when that read gives null.
        val account = if (player == ClientPlatform.localPlayerUuid()) (class_310.method_1551().field_1724?.method_5667() ?: player) else player
        return CosmeticWearers.wearerId(account)
    }

    /** Registers [wearer] as seen this frame, for equip cue resolution and pruning. */
    fun seen(wearer: Long) {
        // Calls begin first so that both cue tables see the same frame and clock values.
        CosmeticWearers.begin()
        cues.seen(wearer, CosmeticWearers.frame, CosmeticWearers.clock)
        bonusCues.seen(wearer, CosmeticWearers.frame, CosmeticWearers.clock)
    }

    /**
     * The event payload for [wearer]'s [bonus]: 128 while the equip cue in the slot its bonus
     * occupies is drawn. Zero for preview and hand wearers, without an [owner], or when the bonus
     * holds no slot.
     *
     * @param owner The wearer's account, whose occupancy pairs a slot with a bonus id.
     */
    fun bonusEvents(wearer: CosmeticWearers.Wearer, owner: UUID?, bonus: BonusEffect): Int {
        if (wearer.preview || wearer.hand || owner == null) return 0
        // Looks up the occupancy under BonusState.accountId(owner), and returns 0 when that
        // account holds no bonus.
        val slots = bonusSlots[BonusState.accountId(owner)] ?: return 0
        // The bonus's slot is the index of its id: with slots [7, NO_BONUS] and bonus id 7, the
        // slot is 0.
        val slot = slots.indexOf(bonus.ref.id)
        if (slot < 0) return 0
        // Uses the negated id from bonusCueId, so it matches the target that bonusesChanged
        // recorded for this slot.
        return if (bonusCues.drawn(wearer.id, CosmeticWearers.frame, slot, bonusCueId(bonus.ref), bonus.cosmetic.colorway, CosmeticWearers.clock)) 0b10000000 else 0
    }

    /**
     * The event payload for [cosmetic]: 128 while its equip cue is drawn, otherwise any lobby
     * try-on equip events. Zero for preview and hand wearers. Prunes the cues every
     * [PRUNE_FRAMES] frames.
     */
    fun events(wearer: CosmeticWearers.Wearer, cosmetic: AttachedCosmetic): Int {
        if (wearer.preview || wearer.hand) return 0
        val frame = CosmeticWearers.frame
        val now = CosmeticWearers.clock
        // Prunes at most once per PRUNE_FRAMES frames: with prunedFrame 0, frame 600 sweeps and
        // the next sweep comes at 1200. It only runs when a non-preview, non-hand wearer is being
        // drawn.
        if (frame - prunedFrame >= PRUNE_FRAMES) {
            prunedFrame = frame
            cues.prune(now)
            bonusCues.prune(now)
        }
        // Computed on every call, but only returned when no equip cue is drawn for this cosmetic.
        val lobby = PreviewTryOn.lobbyEquipEvents(frame, cosmetic.cosmeticId)
        return if (cues.drawn(wearer.id, frame, cosmetic.slot.ordinal, cosmetic.cosmeticId, cosmetic.colorway, now)) 0b10000000 else lobby
    }
}
