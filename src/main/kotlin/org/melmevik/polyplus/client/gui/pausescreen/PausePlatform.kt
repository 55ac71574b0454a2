/*
 * Wraps the Minecraft client calls the pause screen needs: the current player, interpolated
 * position and rotations, block ray clearance, whether the player may be staged, camera and HUD
 * switches, option reads, window aspect and whether the world pauses. It keeps no state of its
 * own. Its setters write straight into the game options and the HUD, and camera modes are passed
 * around as CameraType ordinals, with 0 treated as first person and 1 as third person.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

internal object PausePlatform {

    private const val FIRST_PERSON = 0
    private const val THIRD_PERSON = 1

    private const val JITTER = 0.1

    private const val CORNERS = 8

    fun player(): LivingEntity? {
        val mc = Minecraft.getInstance()
        // Gives null whenever no level is loaded, even if a player object still exists.
        return if (mc.level != null) mc.player else null
    }

    /**
     * Linear blend from the previous tick's position to the current one; partial 0 gives xo and
     * partial 1 gives x.
     */
    fun feet(entity: LivingEntity, partial: Float): PauseVec = PauseVec(
        entity.xo + (entity.x - entity.xo) * partial,
        entity.yo + (entity.y - entity.yo) * partial,
        entity.zo + (entity.z - entity.zo) * partial,
    )

    fun eyeHeight(entity: LivingEntity): Double = entity.eyeHeight.toDouble()

    fun height(entity: LivingEntity): Double = entity.bbHeight.toDouble()

    fun yaw(entity: LivingEntity, partial: Float): Float = entity.getViewYRot(partial)

    fun pitch(entity: LivingEntity, partial: Float): Float = entity.getViewXRot(partial)

    fun bodyYaw(entity: LivingEntity): Float = entity.yBodyRot

    fun headYaw(entity: LivingEntity): Float = entity.yHeadRot

    private fun clip(entity: LivingEntity, from: PauseVec, to: PauseVec): Double {
        val reach = to.sub(from).length()
        val start = Vec3(from.x, from.y, from.z)
        val hit = entity.level().clip(
            ClipContext(start, Vec3(to.x, to.y, to.z), ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, entity),
        )
        // A miss reports the whole segment length, and a hit reports the distance from the start
        // to the hit point; visual block shapes are used and fluids are ignored.
        return if (hit.type == HitResult.Type.MISS) reach else start.distanceTo(hit.location)
    }

    // Casts a ray from each corner of a small cube around the path and keeps the nearest hit.
    fun clearance(entity: LivingEntity, from: PauseVec, to: PauseVec): Double {
        var shortest = to.sub(from).length()
        for (corner in 0 until CORNERS) {
            // The three low bits of the corner index pick the sign on each axis, so corner 5
            // (binary 101) gives (+0.1, -0.1, +0.1).
            val offset = PauseVec(
                ((corner and 1) * 2 - 1) * JITTER,
                (((corner shr 1) and 1) * 2 - 1) * JITTER,
                (((corner shr 2) and 1) * 2 - 1) * JITTER,
            )
            shortest = minOf(shortest, clip(entity, from.add(offset), to.add(offset)))
        }
        // The result never exceeds the length of the unshifted path, even when all eight rays
        // miss.
        return shortest
    }

    /**
     * Rejects spectators and any riding, sleeping, dying, gliding, swimming, underwater or lava
     * state.
     */
    fun canStage(entity: LivingEntity): Boolean {
        val spectating = (entity as? Player)?.isSpectator == true
        return !spectating && !entity.isPassenger && !entity.isSleeping &&
            !entity.isDeadOrDying && !entity.isFallFlying &&
            !entity.isSwimming && !entity.isUnderWater && !entity.isInLava
    }

    var cameraMode: Int
        get() = Minecraft.getInstance().options.cameraType.ordinal
        set(value) {
        // A value outside the CameraType entries throws here rather than being clamped.
        Minecraft.getInstance().options.cameraType = CameraType.entries[value]
    }

    fun firstPerson(mode: Int): Boolean = mode == FIRST_PERSON

    fun thirdPerson(mode: Int): Boolean = mode == THIRD_PERSON

    fun showBody() { cameraMode = THIRD_PERSON }

    var hudHidden: Boolean
        get() = Minecraft.getInstance().gui.hud.isHidden
        set(value) {
        val hud = Minecraft.getInstance().gui.hud
        // The HUD only offers a toggle, so it is flipped only when its state differs from the
        // wanted one.
        if (hud.isHidden != value) hud.toggle()
    }

    fun motionScale(): Float = Minecraft.getInstance().options.screenEffectScale().get().toFloat()

    fun userFov(): Float = Minecraft.getInstance().options.fov().get().toFloat()

    fun aspect(): Float {
        val mc = Minecraft.getInstance()
        // The height is held at 1 or more so a minimised window cannot divide by zero.
        return mc.window.width.toFloat() / mc.window.height.coerceAtLeast(1)
    }

    fun gamePaused(): Boolean = Minecraft.getInstance().isPaused

    /**
     * Only plain singleplayer pauses the world: LAN closed and no active peer-to-peer session.
     */
    fun pausesWorld(): Boolean = SocialHosting.singleplayer && !SocialHosting.lanOpen &&
            P2PSessionManager.currentSessionId == null

    fun skyDarkness(entity: LivingEntity): Int = entity.level().skyDarken
}
