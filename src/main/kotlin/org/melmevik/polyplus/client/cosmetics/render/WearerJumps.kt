/*
 * Detects large player moves from teleport and position-sync packets, from appearing, from local
 * syncs and from respawning. Each one breaks rings for the player's cosmetics, first-person hands,
 * emote controller and a shoulder pet. Every break passes one WearerJumpGate keyed by wearer id
 * and the tick counter, so several triggers in one tick break a wearer once. Other players that
 * jumped are handed to WearerSlides and broken again at each tick end while they remain there.
 * Local syncs are measured by pairing localSyncStarted with localSyncEnded.
 */
package org.melmevik.polyplus.client.cosmetics.render

import net.minecraft.class_10264
import net.minecraft.class_1657
import net.minecraft.class_2709
import net.minecraft.class_2777
import net.minecraft.class_310
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.pets.PetAssets
import org.melmevik.polyplus.client.pets.PetManager

/** Breaks a wearer's rings, and those of anything that moves with them, when the wearer jumps: a teleport, a large
 * position sync, appearing, or respawning. */
internal object WearerJumps {
    private val gate = WearerJumpGate()
    private val slides = WearerSlides()
    private var tick = 0L

    /** Advances the tick and follows sliding wearers at the end of every client tick. */
    init {
        // The handler is registered when this object is first initialized, so ticks only count
        // from then on.
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                endTick()
                return false
            }

            override fun getEventClass() = TickEvent.End::class.java
        }.register()
    }

    private fun endTick() {
        // The tick is incremented before slides are broken, so those breaks fall in a fresh tick
        // and pass the gate again.
        tick++

        // Wearers with a slide in progress break again on every tick it lasts.
        if (slides.count == 0) return
        // A player no longer found by id is skipped.
        repeat(slides.count) { i -> player(slides.id(i))?.let(::broke) }
        slides.advance()
    }

    /** An absolute teleport on all three axes. */
    @JvmStatic
    fun entityTeleported(entityId: Int, x: Double, y: Double, z: Double) =
        entityTeleported(entityId, x, y, z, false, false, false)

    /** Reads the target and the relative flags straight off the teleport packet. */
    @JvmStatic
    fun entityTeleported(packet: class_2777) {
        val to = packet.comp_3238().comp_3148()
        val relatives = packet.comp_3239()
        entityTeleported(
            packet.comp_3237(), to.field_1352, to.field_1351, to.field_1350,
            class_2709.field_12400 in relatives, class_2709.field_12398 in relatives, class_2709.field_12403 in relatives
        )
    }

    @JvmStatic
    fun entityTeleported(entityId: Int, x: Double, y: Double, z: Double, relativeX: Boolean, relativeY: Boolean, relativeZ: Boolean) {
        // Entities that are not players are ignored.
        val player = player(entityId) ?: return

        val dx = WearerJumpRules.offset(relativeX, x, player.method_23317())
        val dy = WearerJumpRules.offset(relativeY, y, player.method_23318())
        val dz = WearerJumpRules.offset(relativeZ, z, player.method_23321())
        if (!WearerJumpRules.jumped(dx, dy, dz)) return

        broke(player)

        // Only other players are followed as they slide; the local player is measured by `localSyncEnded`.
        if (player !== class_310.method_1551().field_1724) slides.start(entityId)
    }

    /** Treats a position sync as an absolute teleport. */
    @JvmStatic
    fun entitySynced(packet: class_10264) {
        val to = packet.comp_3224().comp_3148()
        entityTeleported(packet.comp_3223(), to.field_1352, to.field_1351, to.field_1350)
    }

    /** A player entering the world breaks as if it had jumped there. */
    @JvmStatic
    fun entityAppeared(entityId: Int) {
        broke(player(entityId) ?: return)
    }

    /** The local player's position when the current position sync began. */
    private var syncing = false
    private var syncX = 0.0
    private var syncY = 0.0
    private var syncZ = 0.0

    @JvmStatic
    fun localSyncStarted() {
        val player = class_310.method_1551().field_1724
        // With no local player, syncing stays false and the matching localSyncEnded does nothing.
        syncing = player != null
        player ?: return
        syncX = player.method_23317()
        syncY = player.method_23318()
        syncZ = player.method_23321()
    }

    /** Breaks the local player if the sync moved it farther than a jump. */
    @JvmStatic
    fun localSyncEnded() {
        // An end without a start, or a second end, returns here.
        if (!syncing) return
        syncing = false
        val player = class_310.method_1551().field_1724 ?: return
        if (WearerJumpRules.jumped(player.method_23317() - syncX, player.method_23318() - syncY, player.method_23321() - syncZ)) broke(player)
    }

    /** The local player respawning breaks like a jump. */
    @JvmStatic
    fun localRespawned() {
        broke(class_310.method_1551().field_1724 ?: return)
    }

    fun broke(player: class_1657) {
        val wearer = CosmeticWearers.wearerId(player.method_5667())
        // The same id may arrive from a teleport, a sync and a slide in one tick; only the first
        // passes.
        if (!gate.first(wearer, tick)) return

        CosmeticWearers.breakRings(wearer)
        FirstPersonHands.breakRings(wearer)
        (player as? PlayerEmotesAccess)?.`polyplus$emoteController`()?.breakRings()

        val pet = PetManager.pet(player.method_5667()) ?: return
        // The pet uses its own wearer id, so it passes the gate separately from its owner.
        if (WearerJumpRules.petJumpsWithOwner(assetOf(pet)?.archetype)) broke(pet)
    }

    internal fun broke(pet: PetManager.Pet) {
        if (!gate.first(pet.wearer, tick)) return
        assetOf(pet)?.breakRings(pet.wearer)
    }

    /**
     * A pet without a loaded asset falls back to PetAssets by cosmetic id; if both are null,
     * nothing breaks.
     */
    private fun assetOf(pet: PetManager.Pet) = pet.asset ?: PetAssets.get(pet.cosmeticId)

    /**
     * Null when there is no world or the id does not belong to a player.
     */
    private fun player(entityId: Int) = class_310.method_1551().field_1687?.method_8469(entityId) as? class_1657
}
