/*
 * Routes pet equip changes and sightings into one EquipCues, always using slot 0 and keying every
 * call by CosmeticWearers.wearerId of the owner. changed defers its work to the main thread and
 * stamps the change with CosmeticClock. seen and hidden record whether the owner's pet was drawn.
 * events asks whether the cue is drawn and reports it as flag 128. A handler registered when the
 * object is first used clears all cues whenever a world unloads.
 */
package org.melmevik.polyplus.client.pets

import java.util.UUID
import net.minecraft.class_310
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.cosmetics.render.EquipCues
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.CosmeticClock

/**
 * Tracks pet equips to drive the equip cue, keyed by the wearer id the pet models use.
 */
object PetEquips {
    private const val SLOT = 0   // pets use slot 0

    private val cues = EquipCues(1)
    private var prunedFrame = 0

    /** Frames between prunes of stale wearers. */
    private const val PRUNE_FRAMES = 600

    init {
        object : EventHandler<WorldEvent.Unload>() {
            override fun handle(event: WorldEvent.Unload): Boolean {
                cues.clear()
                return false
            }

            override fun getEventClass() = WorldEvent.Unload::class.java
        }.register()
    }

    /** Records an equip change; the local player resolves to its in-game uuid. Runs on the main thread. */
    fun changed(player: UUID, cosmeticId: Int?) {
        ClientPlatform.runOnMain {
            // Only a uuid equal to the local player's platform uuid is swapped for the in-game
            // player's uuid. The given uuid is kept when no in-game player exists.
            val shown = if (player == ClientPlatform.localPlayerUuid()) class_310.method_1551().field_1724?.method_5667() ?: player else player
            cues.changed(CosmeticWearers.wearerId(shown), SLOT, cosmeticId, CosmeticClock.seconds())
        }
    }

    /** Records that the owner's pet was seen in this frame. */
    fun seen(owner: UUID, frame: Int, now: Double) {
        cues.seen(CosmeticWearers.wearerId(owner), frame, now)
    }

    /** Clears the owner's sighting. */
    fun hidden(owner: UUID) {
        cues.hidden(CosmeticWearers.wearerId(owner))
    }

    /** Event flags for this drawn frame: 128 while the equip cue is drawn, else 0.
     *  Also prunes stale wearers every [PRUNE_FRAMES] frames. */
    fun events(owner: UUID, cosmeticId: Int, colorway: Int, frame: Int, now: Double): Int {
        // A prune at frame 0 means the next one runs at frame 600. A frame number below
        // prunedFrame skips pruning until it passes prunedFrame + 600.
        if (frame - prunedFrame >= PRUNE_FRAMES) { prunedFrame = frame; cues.prune(now) }
        return if (cues.drawn(CosmeticWearers.wearerId(owner), frame, SLOT, cosmeticId, colorway, now)) {
            128
        } else 0
    }
}
