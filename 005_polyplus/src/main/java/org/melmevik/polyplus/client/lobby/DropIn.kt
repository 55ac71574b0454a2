/*
 * Animates an avatar falling onto its rest point. begin places it height above the point and
 * starts the fall pose. advance is called each step until it reports landing, and settle then
 * counts down the crouch before the second pose and the wave. Fall speed, offset and crouch count
 * persist across these calls, so begin must come first.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_1297
import net.minecraft.class_4050
import net.minecraft.class_638
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

/**
 * Arrival by falling: from [height] above the rest point down to it, playing
 * the fall pose on the way, then crouching briefly on landing before waving.
 */
internal class DropIn(
	start: Long,
	private val level: class_638,
	private val height: Double,
) : LobbyMotion(start) {
	private var fall = START_FALL
	private var offset = height
	private var crouching = 0

	override fun begin(avatar: LobbyAvatar) {
		avatar.place(avatar.rest.pos.method_1031(0.0, offset, 0.0), avatar.rest.yaw)
		LobbyEntrance.fallPose()?.let { (avatar as PlayerEmotesAccess).`polyplus$emoteController`().play(it) }
	}

	override fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean {
		// Speed grows by 0.16 per call. From a height of 5, the offset goes 3.74, 2.32 and 0.74,
		// then -1.0, landing on the fourth call.
		fall += GRAVITY
		offset -= fall
		if (offset > 0.0) {
			avatar.place(avatar.rest.pos.method_1031(0.0, offset, 0.0), avatar.rest.yaw)
			return false
		}
		// Snaps exactly to the rest point, so the final overshoot below it is never shown.
		avatar.place(avatar.rest.pos, avatar.rest.yaw)
		(avatar as PlayerEmotesAccess).`polyplus$emoteController`().stop()
		(avatar as class_1297).method_18380(class_4050.field_18081)
		crouching = CROUCH_TICKS
		LobbyEntrance.land(level, avatar.rest.pos, height)
		return true
	}

	override fun settle(avatar: LobbyAvatar) {
		// This does nothing until landing sets crouching. The seventh settle afterwards switches
		// the pose and waves; later calls do nothing, since crouching stays at 0.
		if (crouching > 0 && --crouching <= 0) {
			avatar.method_18380(class_4050.field_18076)
			LobbyEntrance.wave(avatar)
		}
	}

	companion object {
		private const val START_FALL = 1.1
		private const val GRAVITY = 0.16
		private const val CROUCH_TICKS = 7
	}
}
