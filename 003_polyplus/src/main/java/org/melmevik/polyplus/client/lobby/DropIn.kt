package org.melmevik.polyplus.client.lobby

import net.minecraft.class_1297
import net.minecraft.class_4050
import net.minecraft.class_638
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

/**
 * Falls from above and lands where the avatar rests, playing the fall pose on the way down. On
 * landing it crouches for a few ticks, then stands and waves.
 */
internal class DropIn(start: Long, private val level: class_638, private val height: Double) :
    LobbyMotion(start) {

    private var fall = START_FALL
    private var offset = height
    private var crouching = 0

    override fun begin(avatar: LobbyAvatar) {
        // Spawn above the rest point, already in the fall pose.
        avatar.place(avatar.rest.pos.method_1031(0.0, offset, 0.0), avatar.rest.yaw)
        LobbyEntrance.fallPose()?.let { (avatar as PlayerEmotesAccess).`polyplus$emoteController`().play(it) }
    }

    override fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean {
        // Speed grows before the move, so the first tick drops 1.26, then 1.42, 1.58. From a
        // height of 4 that leaves 2.74, then 1.32, then lands on the third tick.
        fall += GRAVITY
        offset -= fall
        if (offset > 0) {
            avatar.place(avatar.rest.pos.method_1031(0.0, offset, 0.0), avatar.rest.yaw)
            return false
        }
        // Once the offset reaches zero or below, the avatar snaps to the rest point rather than
        // sinking under it.
        avatar.place(avatar.rest.pos, avatar.rest.yaw)
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`().stop()
        // Land crouched, then stand and wave.
        (avatar as class_1297).method_18380(class_4050.field_18081)
        crouching = CROUCH_TICKS
        // Gets the full drop height, not the remaining offset.
        LobbyEntrance.land(level, avatar.rest.pos, height)
        return true
    }

    override fun settle(avatar: LobbyAvatar) {
        // Zero means no crouch is pending, so later calls do nothing.
        if (crouching <= 0) return
        // Stands on the seventh call after landing and waves once.
        if (--crouching <= 0) {
            avatar.method_18380(class_4050.field_18076)
            LobbyEntrance.wave(avatar)
        }
    }

    companion object {
        /** Downward speed at the first tick. */
        private const val START_FALL = 1.1
        /** Added to the fall speed each tick. */
        private const val GRAVITY = 0.16
        /** Ticks crouched after landing before standing and waving. */
        private const val CROUCH_TICKS = 7
    }
}
