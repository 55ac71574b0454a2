/*
 * Keeps at most one pet per owner UUID, and spawns, replaces and releases pets inside
 * ClientPlatform.runOnMain blocks. A concurrent map serves lookups by owner, while a second list
 * holds the same pets sorted by owner UUID for ordered iteration, so every change must touch both.
 * The register method hooks end-of-tick, framebuffer-end and world-unload events once, to drive
 * the pet clock, frame advance and resets. When a model is released, forgetAsset clears each pet's
 * references to it.
 */
package org.melmevik.polyplus.client.pets

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.events.FramebufferRenderEvent
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.events.WorldEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.plusrenderer.Renderer
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.client.utils.PlusRendererNatives

object PetManager {
    /** The actor slot the pet takes on its owner's wearer. */
    internal const val PET_SLOT = 0

    class Pet(val owner: UUID, val cosmeticId: Int) {
        /**
         * Computed once, when the pet is constructed, from the owner's wearer id and PET_SLOT.
         */
        val wearer: Long = Renderer.actorWearer(CosmeticWearers.wearerId(owner), PET_SLOT)

        internal val body = PetBody(wearer)
        internal val ownerState = PetOwner()

        internal var asset: PetAsset? = null
        internal var assetVersion = -1
        internal var present = false
        /** The model and rig a pet is currently painted with. */
        internal val painted = PetPaintSlot<PetAsset>()

        /** The scene and row used for it, if any. */
        internal var scene: PetScene? = null
        /**
         * A value of -1 means no row; release and forgetAsset set it back to -1 together with
         * clearing scene.
         */
        internal var row = -1
        internal var light = 0
        internal var colors: Map<String, Int>? = null

        /** Another pet this pet has noticed, if any. */
        internal var notice: Pet? = null
        /** When that notice began. */
        internal var noticeSince = 0.0
        internal var noticeReadyAt = 0.0
        internal var pairSeen = 0
        internal var pairListed = 0

        internal var crowdIndex = -1

        internal var shoulderAnchor: String? = null

        internal val placement = PetPlacement()
        internal val stage = PetStage()
    }

    private val pets = ConcurrentHashMap<UUID, Pet>()
    /**
     * Holds the same Pet objects as pets, sorted by owner. It is only changed inside runOnMain
     * blocks, and pets() hands it out without copying, so readers see later changes.
     */
    private val ordered = ArrayList<Pet>()
    private var registered = false

    fun register() {
        // A second call returns here, so each handler is registered only once.
        if (registered) return
        registered = true

        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                PetClock.tick()
                PetAssets.releaseRetired()
                return false
            }

            override fun getEventClass() = TickEvent.End::class.java
        }.register()
        object : EventHandler<FramebufferRenderEvent.End>() {
            override fun handle(event: FramebufferRenderEvent.End): Boolean {
                PetFrames.advance()
                return false
            }

            override fun getEventClass() = FramebufferRenderEvent.End::class.java
        }.register()
        object : EventHandler<WorldEvent.Unload>() {
            override fun handle(event: WorldEvent.Unload): Boolean {
                // The focus points and their menus go with the world.
                PetRenderHook.reset()
                PetInteractions.reset()
                return false
            }

            override fun getEventClass() = WorldEvent.Unload::class.java
        }.register()
    }

    /** The equipped pet kind for [owner], or null. */
    fun currentPetCosmeticId(owner: UUID): Int? = pets[owner]?.cosmeticId

    /**
     * Spawn [owner]'s pet with kind [cosmeticId], replacing a pet of another
     * kind. Main thread, through [ClientPlatform.runOnMain].
     */
    fun ensurePet(owner: UUID, cosmeticId: Int) {
        ClientPlatform.runOnMain {
            val existing = pets[owner]
            // If the same kind is already spawned, the call does nothing, so repeated calls keep
            // the pet's state.
            if (existing != null && existing.cosmeticId == cosmeticId) return@runOnMain
            // If the natives are unavailable, nothing is spawned, and a pet of another kind stays
            // in place.
            if (!PlusRendererNatives.available) return@runOnMain

            val pet = Pet(owner, cosmeticId)
            pets[owner] = pet
            if (existing != null) {
                ordered.remove(existing)
            }
            // Keep the list in owner UUID order.
            var at = ordered.size
            // Scans back from the end while the previous owner sorts after the new one. For
            // example, with owners [a, c] and new owner b, at starts at 2, c > b moves it to 1, a
            // > b is false, so b is inserted at index 1.
            while (at > 0 && ordered[at - 1].owner > owner) at--
            ordered.add(at, pet)
            // The old pet is released only after its replacement is already in both collections.
            existing?.let(::release)
        }
    }

    fun despawn(owner: UUID) {
        ClientPlatform.runOnMain {
            val pet = pets.remove(owner) ?: return@runOnMain
            ordered.remove(pet)
            release(pet)
        }
    }

    fun despawnAll() {
        ClientPlatform.runOnMain {
            // The keys are copied first, so removal does not run while the live key view is being
            // iterated.
            for (owner in pets.keys.toList()) {
                pets.remove(owner)?.let(::release)
            }
            ordered.clear()
        }
    }

    /**
     * Place [owner]'s pet at [x] [y] [z] facing [yaw] on a stage instead of
     * following its owner.
     */
    fun stage(owner: UUID, x: Double, y: Double, z: Double, yaw: Float) {
        // This does nothing if the owner has no pet.
        pets[owner]?.stage?.let {
            it.active = true
            it.x = x
            it.y = y
            it.z = z
            it.yaw = yaw
        }
    }

    /** Hand [owner]'s pet back to the world. */
    fun unstage(owner: UUID) {
        pets[owner]?.stage?.active = false
    }

    /** The pets in owner UUID order. */
    internal fun pets(): List<Pet> = ordered

    internal fun pet(owner: UUID): Pet? = pets[owner]

    /** The kinds currently wanted. */
    internal fun cosmeticIds(): Set<Int> = pets.values.map { it.cosmeticId }.toHashSet()

    /**
     * A model is being released: drop every pet's handle on it.
     */
    internal fun forgetAsset(asset: PetAsset) {
        for (pet in pets.values) {
            pet.painted.drop(asset)
            // A pet holding the released model switches to whatever PetAssets now returns for that
            // id, provided it is a different object; otherwise its asset becomes null.
            if (pet.asset === asset) pet.asset = PetAssets.get(asset.id)?.takeIf { it !== asset }
            if (pet.cosmeticId == asset.id) {
                // Reset this kind's rig state so it starts clean.
                pet.scene = null
                pet.row = -1
                // Every pet of the released kind is marked unspawned, and its placement is reset.
                pet.body.spawned = false
                pet.placement.reset()
            }
        }
    }

    private fun release(pet: Pet) {
        pet.scene = null
        pet.row = -1
        // Only the asset PetAssets currently returns for the kind is told to forget the wearer. If
        // none is returned, only the scene and row are cleared.
        PetAssets.get(pet.cosmeticId)?.let { asset ->
            asset.forget(pet.wearer)
        }
    }
}
