package org.melmevik.polyplus.client.lobby

import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Pose
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess

/**
 * The arrival: the avatar starts [height] above its rest position, playing the fall pose emote, and
 * falls with gravity until it lands crouched; it then stands back up and waves.
 */
internal class DropIn(
	start: Long,
	private val level: ClientLevel,
	private val height: Double,
) : LobbyMotion(start) {
	private var offset = height
	private var fall = START_FALL
	private var crouching = 0

	override fun begin(avatar: LobbyAvatar) {
		avatar.place(avatar.rest.pos.add(0.0, offset, 0.0), avatar.rest.yaw)
		LobbyEntrance.fallPose()?.let { (avatar as PlayerEmotesAccess).`polyplus$emoteController`().play(it) }
	}

	/**
	 * Speed after n steps is 1.1 + 0.16n; from height 10 the first step leaves 10 - 1.26 = 8.74.
	 * Returns true only on the landing step.
	 */
	override fun advance(avatar: LobbyAvatar, elapsed: Long): Boolean {
		// Speed up downward each step.
		fall += GRAVITY
		offset -= fall
		if (offset > 0.0) {
			avatar.place(avatar.rest.pos.add(0.0, offset, 0.0), avatar.rest.yaw)
			return false
		}
		// Any overshoot past zero is dropped by snapping exactly to rest.
		avatar.place(avatar.rest.pos, avatar.rest.yaw)
		// Snap to rest and drop the fall emote.
		(avatar as PlayerEmotesAccess).`polyplus$emoteController`().stop()
		(avatar as Entity).pose = Pose.CROUCHING
		crouching = CROUCH_TICKS
		LobbyEntrance.land(level, avatar.rest.pos, height)
		return true
	}

	override fun settle(avatar: LobbyAvatar) {
		// Counts seven settle calls after landing; the seventh stands and waves once, and the > 0
		// guard keeps it from repeating.
		if (crouching > 0 && --crouching <= 0) {
			avatar.setPose(Pose.STANDING)
			LobbyEntrance.wave(avatar)
		}
	}

	companion object {
		// Initial downward speed.
		private const val START_FALL = 1.1
		private const val GRAVITY = 0.16
		private const val CROUCH_TICKS = 7
	}
}
