/*
 * Converts between an emote's anchor, each dancer's mark relative to it, and positions in the
 * world or in a player's own frame. spot rotates a mark's offset by the anchor yaw and adds it to
 * the anchor. anchorFrom undoes that to find the anchor from where a player stands. role expresses
 * the anchor relative to a player by rotating the difference by minus the body yaw. ready checks a
 * player against a spot, and every yaw passes through wrap.
 */
package org.melmevik.polyplus.client.emotes.duo

import org.melmevik.polyplus.client.emotes.EmoteMark
import org.melmevik.polyplus.client.emotes.EmoteRole
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor

// where a dancer stands: the pose plan seen as world spots, and the
// same plan seen by each player, plus the question of being close
// enough and turned enough to be ready
object DuoPlacement {
    /**
     * A player counts as ready only when they are within 0.75 blocks of the spot and within 30
     * degrees of its facing.
     */
    const val READY_DISTANCE = 0.75
    const val READY_DEGREES = 30f

    const val LEAVE_DISTANCE = 1.0

    // where a dancer stands in the world, and which way they face:
    // their plan turned about the anchor
    fun spot(anchor: EmoteAnchor, mark: EmoteMark): Spot {
        val (dx, dz) = turn(mark.x.toDouble(), mark.z.toDouble(), anchor.yaw)
        return Spot(anchor.x + dx, anchor.y + mark.y, anchor.z + dz, wrap(anchor.yaw + mark.yaw))
    }

    // the inverse of spot: the anchor that puts this mark at the given
    // position and facing
    fun anchorFrom(x: Double, y: Double, z: Double, yaw: Float, mark: EmoteMark): EmoteAnchor {
        // The anchor's yaw is the player's yaw minus the mark's, and the mark offset turned by
        // that yaw is subtracted, which reverses the steps in spot.
        val yaw = wrap(yaw - mark.yaw)
        val (dx, dz) = turn(mark.x.toDouble(), mark.z.toDouble(), yaw)
        return EmoteAnchor(x - dx, y - mark.y, z - dz, yaw)
    }

    // the anchor seen from a player: offset into this player's body
    // position and facing
    fun role(index: Int, anchor: EmoteAnchor, x: Double, y: Double, z: Double, bodyYaw: Float): EmoteRole {
        // Turning by minus the body yaw brings a world offset into the player's frame: with a body
        // yaw of 90, an anchor 1 block along +x gives dx 0 and dz -1.
        val (dx, dz) = turn(anchor.x - x, anchor.z - z, -bodyYaw)
        return EmoteRole(index, dx.toFloat(), (anchor.y - y).toFloat(), dz.toFloat(), wrap(anchor.yaw - bodyYaw))
    }

    // is this player where the emote wants them, close enough and
    // turned enough
    fun ready(spot: Spot, x: Double, y: Double, z: Double, yaw: Float): Boolean =
        spot.distanceTo(x, y, z) <= READY_DISTANCE && spot.turnFrom(yaw) <= READY_DEGREES

    // keep an angle in the -180..180 range
    fun wrap(degrees: Float): Float {
        // Kotlin's % keeps the sign of its input. So 540 becomes 180 and then -180, and -190
        // becomes 170.
        var a = degrees % 360f
        if (a >= 180f) a -= 360f
        if (a < -180f) a += 360f
        return a
    }

    private fun turn(x: Double, z: Double, yaw: Float): Pair<Double, Double> {
        val rad = Math.toRadians(yaw.toDouble())
        val sin = Math.sin(rad)
        val cos = Math.cos(rad)
        // A plain 2D rotation by yaw degrees: the point (1, 0) turned by 90 gives about (0, 1).
        return (x * cos - z * sin) to (x * sin + z * cos)
    }
}
