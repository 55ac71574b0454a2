package org.melmevik.polyplus.client.lobby

import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.compat.SparkCompat

/**
 * Ticks the lobby scene, reveals it wave by wave and keeps the cosmetics of its avatars in step.
 */
object LobbyScene {
    enum class Phase { IDLE, LOADING, READY, FAILED }

    @Volatile
    private var phase: Phase = Phase.IDLE

    private var live: Live? = null

    private var loadGeneration = 0

    @Volatile
    private var swappedIn: Boolean = false

    private var selected: LobbyAvatar? = null

    private var departNanos = 0L

    private var switching = false

    @Volatile
    private var driven: Driven? = null

    /** Whether an avatar can be seen from the eye, and its id when it rests in a background slot. */
    private class Sight(val clear: Boolean, val invite: String?)

    private fun survey(scene: Live, eye: Vec3, avatar: LobbyAvatar): Sight {
        val base = avatar.position()
        // Visible if either the head or the middle of the body can be reached from the eye.
        val clear = unblocked(scene.level, eye, base.add(0.0, avatar.bbHeight * 0.9, 0.0)) ||
            unblocked(scene.level, eye, base.add(0.0, avatar.bbHeight * 0.5, 0.0))
        /**
         * Compared by identity, so only an avatar resting in one of the stage's own background
         * slots gets an id.
         */
        val invite = avatar.uuid.toString().takeIf { scene.stage.background.any { slot -> slot === avatar.rest } }
        val sight = Sight(clear, invite)
        /**
         * The sight cache is written only outside a driven take.
         */
        if (driven == null) scene.sight[avatar] = sight
        return sight
    }

    private fun unblocked(level: ClientLevel, eye: Vec3, point: Vec3): Boolean =
        LobbyStage.reach(level, eye, point) >= eye.distanceTo(point) - 0.5

    private fun refreshSight(scene: Live) {
        if (driven != null) return
        val eye = scene.sightEye ?: return
        for (avatar in scene.avatars) {
            if (avatar.arrival == LobbyAvatar.Arrival.LANDED && !avatar.dismissed) {
                survey(scene, eye, avatar)
                continue
            }
            scene.sight.remove(avatar)
        }
    }

    @JvmStatic
    fun unrevealed(x: Int, z: Int): Boolean {
        val scene = live ?: return false
        // The reveal radius grows 28 blocks per second, e.g. 140 blocks after 5 s; past 200 every
        // column counts as revealed.
        val radius = seconds() * 28f
        if (!swappedIn || radius > 200.0) return false
        if (scene.started && !LobbyReveal.active.waves) return false

        val rig = scene.rig
        val camera = rig.position().add(0.0, rig.eyeHeight.toDouble(), 0.0)
        // Distances are taken from the block centre, and a column stays hidden until it is 6
        // blocks inside the front, e.g. at 2 s the radius is 56 and a column 52 blocks away is
        // still hidden.
        return LobbyWaveState.distance(x + 0.5, z + 0.5, camera) > radius - 6.0
    }

    @JvmStatic
    fun hideUnrevealedBlockEntities(states: MutableList<BlockEntityRenderState>) {
        states.removeIf {
            val pos = it.blockPos ?: return@removeIf false
            unrevealed(pos.x, pos.z)
        }
    }

    @JvmStatic
    fun drawHolograms(renderer: GameRenderer) {
        if (swappedIn) LobbyHologram.draw(renderer)
    }

    @JvmStatic
    fun onLevelRendered() {
        val scene = live ?: return
        if (scene.extracted && swappedIn) {
            end()
            scene.extracted = false
        }
    }

    @JvmStatic
    fun onClientTick() {
        SparkCompat.warm()
        LobbyAmbience.tick()
        watchLoading()

        val scene = shown() ?: return
        try {
            tickScene(scene)
        } catch (error: Throwable) {
            // Fatal VM errors such as running out of memory are rethrown; a stack overflow or any
            // other failure only abandons this scene so the client keeps running.
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon("tick", error)
        }
        watchStart(scene)
    }

    /** Ticks spent loading or switching outside the embedded view. */
    private var loadingTicks = 0

    private fun watchLoading() {
        if (phase == Phase.LOADING || switching) {
            if (!embedded) {
                loadingTicks++
                if (loadingTicks >= 400) {
                    LOBBY_LOGGER.error("Lobby scene did not load within {} ticks, trying the next one", 400)
                    loadGeneration++
                    tryNext()
                }
            }
        }
    }

    /** Gives up on a shown scene that has not started and drawn within 400 ticks. */
    private fun watchStart(scene: Live) {
        if (live !== scene) return
        if ((scene.started && scene.drawn) || embedded) return
        // Counts every tick the scene has not both started and drawn, unless it is embedded.
        if (++scene.unstartedTicks >= 400) {
            abandon(
                "start",
                IllegalStateException(
                    "Scene never started: " +
                        "${scene.frames} frames published, drawn=${scene.drawn}, extracted=${scene.extracted}",
                ),
            )
        }
    }

    private fun tickScene(scene: Live) {
        val mc = Minecraft.getInstance()
        val inside = embedded
        val began = begin(scene)
        try {
            if (!inside) mc.gameRenderer.tick()
            stageProps(scene)
            if (driven == null) tickSceneEntities(scene.level)
            // During a driven take no avatar is treated as the local one.
            val host = if (driven == null) scene.avatars.firstOrNull { it.isLocal } else null
            LobbyAntics.tick(host)
            LobbyGrab.tick(host)
            LobbyHerobrine.tick(scene.level, scene.rig, driven == null && scene.started && !introPlaying() && selected == null && departNanos == 0L && !LobbyWardrobe.open)
            scene.level.tickBlockEntities()
            scene.level.tick { true }
            syncTime(scene)
            // Game time stays at 0 until the scene has started, then follows the wave.
            LobbyCompat.setGameTime(scene.level, if (scene.started) waveTicks().toLong() else 0L)
            ambient(scene)
            syncLocalCosmetics(scene)
            syncFriends(mc, scene)
            for (avatar in scene.avatars) if (!avatar.isLocal) syncFriendCosmetics(scene, avatar)
            refreshSight(scene)
            // Every 100 ticks the requested set is cleared, so a cosmetic whose fetch failed or is
            // still missing is requested again.
            if (++scene.requestTicks >= 100) {
                scene.requestTicks = 0
                scene.requestedCosmetics.clear()
            }
            if (!inside || scene.particles != null) mc.particleEngine.tick()
        } finally {
            // end is paired with begin only when begin actually switched over.
            if (began) end()
        }
    }

    /** Props enter the level once the wave has revealed their column. */
    private fun stageProps(scene: Live) {
        val props = scene.props
        // Walks backwards so removeAt never shifts a prop that has not been checked yet.
        for (index in props.indices.reversed()) {
            val entity = props[index]
            val waiting = unrevealed(entity.blockX, entity.blockZ)
            if (!waiting) {
                props.removeAt(index)
                LobbyEntities.enter(scene.level, entity)
            }
        }
    }

    private fun syncLocalCosmetics(scene: Live) {
        val equipped = CosmeticCatalog.localEquipped().ids()
        requestCosmetics(scene, equipped)
        val avatar = scene.avatars.firstOrNull { it.isLocal } ?: return
        // The pet is synced only outside the embedded view.
        if (!embedded) syncLocalPet(avatar)
        // A wardrobe preview overrides what the local player has equipped.
        val worn = LobbyWardrobe.preview?.equipment?.equipped()?.map { it.cosmetic }
            ?: equipped.mapNotNull(CosmeticAssetCache::getAttachedCosmetic)
        wear(scene, avatar, worn)
    }

    private fun syncFriendCosmetics(scene: Live, avatar: LobbyAvatar) {
        val equipped = CosmeticCatalog.getRemoteEquipped(avatar.uuid)?.values ?: emptyList()
        requestCosmetics(scene, equipped)
        wear(scene, avatar, equipped.mapNotNull(CosmeticAssetCache::getAttachedCosmetic))
    }

    private fun requestCosmetics(scene: Live, ids: Collection<Int>) {
        for (id in ids) {
            // add returns false for an id already requested, so each missing cosmetic is fetched
            // at most once per 100-tick window.
            if (CosmeticAssetCache.getAttachedCosmetic(id) == null && scene.requestedCosmetics.add(id)) {
                PolyPlusClient.SCOPE.launch {
                    CosmeticAssetCache.storeCosmetic(CosmeticAssetCache.fetchCosmetic(id))
                }
            }
        }
    }

    private fun wear(scene: Live, avatar: LobbyAvatar, cosmetics: List<AttachedCosmetic>) {
        // Equipment is rebuilt only when the list changes; an avatar with no record and nothing to
        // wear is left alone.
        if (cosmetics == scene.worn[avatar.uuid].orEmpty()) return

        val equipment = (avatar as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`()
        // Slots are collected into a new list first, so unequipping does not change the list being
        // iterated.
        for (slot in equipment.equipped().map { it.cosmetic.slot }) equipment.unequip(slot)
        for (cosmetic in cosmetics) equipment.equip(cosmetic)
        scene.worn[avatar.uuid] = cosmetics
    }
}
