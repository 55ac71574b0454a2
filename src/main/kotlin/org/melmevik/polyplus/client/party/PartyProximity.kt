package org.melmevik.polyplus.client.party

import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_42232651

import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.network.http.responses.PartyVoiceMode
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/**
 * Proximity voice: scales and pans each member's remote voice by where their avatar stands
 * relative to yours. Positions come from the world player list; the location key match is
 * only the fallback for members that aren't found there.
 */
object PartyProximity {
    class Gain(val gain: Float, val pan: Float)

    private val NORMAL = Gain(1f, 0f)
    private val SILENT = Gain(0f, 0f)

    /** A member's world position. */
    private class Spot(val x: Double, val y: Double, val z: Double)

    /**
     * Per-member gain/pan for the current party. Outside Proximity mode everyone is at unity.
     * Otherwise distance drives fall-off and the local view yaw drives the pan:
     *  - full volume within 4 blocks, linear fade to silence at the configured range,
     *  - horizontal bearing relative to where the player looks, so turning swings voices
     *    across the stereo field (taken in-plane, height is ignored for the pan).
     */
    fun gains(party: Party, myKey: String?): Map<String, Gain> {
        val members = PartyRepository.others(party)
        /**
         * Outside Proximity mode the world is never read, and every other member gets unity gain
         * with a centred pan.
         */
        if (party.settings.voiceMode != PartyVoiceMode.Proximity) return members.associate { it.player to NORMAL }
        val world = worldPlayers()
        /**
         * The local position is read only when the world list exists, so a null here always sends
         * members to the location-key fallback below.
         */
        val me = if (world != null) localSpot() else null
        val yaw = localYaw()
        val range = PartyVoiceSettings.proximityRange().toDouble()
        return members.associate { member ->
            val spot = if (world != null && me != null) find(world, member) else null
            val gs = if (spot == null || me == null) {
                // Not found in the world (or before it loads): a member at our own location key
                // is out of range and goes quiet, anyone elsewhere stays at unity.
                if (myKey != null) {
                    if (member.state?.location?.key == myKey) SILENT else NORMAL
                } else {
                    NORMAL
                }
            } else {
                distanceGain(me, spot, range, yaw)
            }
            member.player to gs
        }
    }

    /** Straight-line distance to a member's avatar, or null when it isn't in the loaded
     * world or the level isn't up. */
    fun distanceTo(member: PartyMember): Double? {
        val world = worldPlayers() ?: return null
        val me = localSpot() ?: return null
        val spot = find(world, member) ?: return null
        val dx = spot.x - me.x
        val dy = spot.y - me.y
        val dz = spot.z - me.z
        return kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
    }

    private fun distanceGain(me: Spot, other: Spot, range: Double, yaw: Float): Gain {
        val dx = other.x - me.x
        val dy = other.y - me.y
        val dz = other.z - me.z
        val dist = sqrt(dx.sq() + dy.sq() + dz.sq())
        // With a 20-block range, 12 blocks gives 1 − 8/16 = 0.5. The last branch runs only for 4 <
        // dist < range, so a range at or below 4 never divides by zero; the voice just cuts from
        // full to silent at 4 blocks.
        val gain = when {
            dist <= FULL_VOLUME_BLOCKS -> 1.0
            dist >= range -> 0.0
            else -> 1.0 - (dist - FULL_VOLUME_BLOCKS) / (range - FULL_VOLUME_BLOCKS)
        }
        // Bearing in the player's frame from the forward unit vector of the view yaw; the pan
        // runs −1..1 and is zero dead ahead.
        val rad = Math.toRadians(yaw.toDouble())
        val fx = -sin(rad)
        val fz = cos(rad)
        // Cross and dot of the horizontal offset with the forward vector. With yaw 0 (forward is
        // +z), a member at dx = 1, dz = 0 gives angle π/2 and pan −1. A member straight above or
        // below gives atan2(0, 0) = 0, which is a centred pan.
        val angle = atan2(dx * fz - dz * fx, dx * fx + dz * fz) // 0 = dead ahead
        return Gain(gain.toFloat(), -sin(angle).toFloat())
    }

    /** Live world players other than the local one, keyed by uuid; null while anything relevant is unavailable. */
    private fun worldPlayers(): Map<UUID, Pair<String, Spot>>? {
        if (LobbyScene.terrainActive()) return null
        val mc: Minecraft = Minecraft.m_20213497()
        val level = mc.level ?: return null
        val self = mc.f_28396371 ?: return null
        return level.f_51003174
            .filter { it !== self }
            .associate { it.m_90846921() to (it.m_37763343().name to Spot(it.f_78826675, it.f_31030949, it.f_97691941)) }
    }

    private fun localSpot(): Spot? {
        val player = Minecraft.m_20213497().f_28396371 ?: return null
        return Spot(player.f_78826675, player.f_31030949, player.f_97691941)
    }

    /**
     * Without a local player the yaw is 0, but it is used only when positions were found.
     */
    private fun localYaw(): Float =
        Minecraft.m_20213497().f_28396371?.let { (it as C_42232651).yRot } ?: 0f

    /** Looks a member up by uuid, then by name; null when not in the world. */
    private fun find(world: Map<UUID, Pair<String, Spot>>, member: PartyMember): Spot? {
        // A key that isn't a UUID throws inside runCatching and falls through to the name lookup.
        runCatching { UUID.fromString(member.player) }.getOrNull()?.let { uuid ->
            world[uuid]?.let { return it.second }
        }
        val name = PlayerNamesRepository.names.value[member.player] ?: return null
        // Names compare case-insensitively, and the first match wins if two players share one.
        return world.values.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
    }

    private fun Double.sq(): Double = this * this

    /** Below this the voice is full volume — the near field has no fall-off. */
    private const val FULL_VOLUME_BLOCKS = 4.0
}
