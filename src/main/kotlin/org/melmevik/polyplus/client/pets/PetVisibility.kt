/*
 * Decides each frame whether a player's pet is drawn, combining owner settings, a cached
 * line-of-sight check, camera clearance and frustum culling. shown caches the sight result for
 * each other owner by UUID and refreshes it at most every 0.2 s of the caller's clock. pruneSights
 * runs at most every 5 s and drops entries left unchecked for over 5 s. frustum has to be set by
 * the caller before inView culls anything.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.AABB
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import java.util.HashMap
import java.util.UUID

/**
 * Which pets draw at all, for a frame.
 *
 * A pet needs its owner shown. Your own pet and the one on the camera entity then
 * always show; anyone else's also needs a line of sight from the viewer, rechecked
 * every [SIGHT_SECONDS].
 */
internal object PetVisibility {

    /** How often a line of sight is rechecked, in seconds. */
    private const val SIGHT_SECONDS = 0.2

    /** How long an unchecked entry is kept, and how often pruning runs, in seconds. */
    private const val SIGHT_KEEP_SECONDS = 5.0

    /** Margin around the camera that a pet's box has to stay clear of. */
    private const val CAMERA_CLEARANCE = 0.2

    /**
     * A checkedAt of negative infinity makes the first sightDue call for a new owner true, so a
     * real check runs before the cached answer is used.
     */
    private class Sight {
        var checkedAt = Double.NEGATIVE_INFINITY
        var visible = true
    }

    /**
     * Only shown adds entries, and only pruneSights removes them.
     */
    private val sights = HashMap<UUID, Sight>()

    /**
     * Whether a check made at [checkedAt] is stale by [now], or the clock went backwards.
     */
    fun sightDue(checkedAt: Double, now: Double): Boolean = now - checkedAt >= SIGHT_SECONDS || now < checkedAt

    private var prunedAt = Double.NEGATIVE_INFINITY

    fun pruneSights(now: Double) {
        // Throttle: with prunedAt at 10.0, any call before 15.0 returns at once.
        if (now - prunedAt < SIGHT_KEEP_SECONDS) return
        prunedAt = now
        // An entry checked at 2.0 survives a prune at 7.0, since the gap is exactly 5, and goes at
        // any later prune.
        sights.values.removeIf { now - it.checkedAt > SIGHT_KEEP_SECONDS }
    }

    /**
     * Whether a box [halfWidth] wide each way and [height] tall, offset by
     * [dx]/[dy]/[dz] from the camera, stays clear of it by [CAMERA_CLEARANCE].
     */
    fun clearOfCamera(dx: Double, dy: Double, dz: Double, halfWidth: Double, height: Double): Boolean =
        dx < -halfWidth - CAMERA_CLEARANCE ||
            dx > halfWidth + CAMERA_CLEARANCE ||
            dz < -halfWidth - CAMERA_CLEARANCE ||
            dz > halfWidth + CAMERA_CLEARANCE ||
            dy > CAMERA_CLEARANCE ||
            dy + height < -CAMERA_CLEARANCE

    /** The owner-only half of [shown]. */
    fun ownerShown(owner: Player): Boolean =
        PolyPlusCosmeticsConfig.isVisible(BodySlot.Pet, owner.uuid) && !owner.isInvisible && !owner.isSpectator

    /** An invisible or spectating owner hides their pet with them. */
    fun shown(owner: Player, local: UUID, now: Double): Boolean {
        // Owner checks run first, so an owner hidden by config, invisibility or spectator mode
        // never creates a cache entry or a line check.
        if (!ownerShown(owner)) return false
        val mc = Minecraft.getInstance()
        val camera = mc.cameraEntity
        // Your own pet, and the one on the camera entity, skip the line check.
        if (owner.uuid == local || camera === owner) return true
        val sight = sights.getOrPut(owner.uuid) { Sight() }
        // Checked at 1.0, a call at 1.1 reuses the answer, one at 1.25 rechecks, and one at 0.5
        // also rechecks because the clock went backwards.
        if (sightDue(sight.checkedAt, now)) {
            sight.checkedAt = now
            // Falls back to the local player when the camera entity isn't living; with neither
            // available, the pet counts as visible.
            val viewer = (camera as? LivingEntity) ?: mc.player
            sight.visible = viewer == null || viewer === owner || viewer.hasLineOfSight(owner)
        }
        // Between checks the last answer is reused.
        return sight.visible
    }

    /**
     * The view frustum, null when none is set.
     */
    var frustum: Frustum? = null

    /**
     * The view cone, so a pet off screen is not queued. True when no frustum is set.
     */
    fun inView(minX: Double, minY: Double, minZ: Double, maxX: Double, maxY: Double, maxZ: Double): Boolean =
        frustum?.isVisible(AABB(minX, minY, minZ, maxX, maxY, maxZ)) ?: true
}
