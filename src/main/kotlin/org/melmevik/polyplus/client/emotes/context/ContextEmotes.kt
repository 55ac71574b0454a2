/*
 * Turns a click on a ledge or wall emote into a pending target and plays it once the player gets
 * there. begin snaps the look direction to a grid axis and probes the world with ray casts through
 * ledge, edge, wall, wallAt and face. On a hit it stores a Target with a deadline; tick then
 * watches distance and stillness. start reprobes from where the player now stands before play
 * sends the request. All probes share one reusable ray, so each cast's fraction and normal are
 * read before the next cast. target is cleared before every outcome, so a pick plays at most once.
 */
package org.melmevik.polyplus.client.emotes.context

import kotlinx.coroutines.launch
import net.minecraft.class_310
import net.minecraft.class_638
import net.minecraft.class_742
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.cosmetics.DevBundles
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.emotes.EmoteRequirement
import org.melmevik.polyplus.client.emotes.conditions.EmoteConditions
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.emotes.duo.DuoPlacement
import org.melmevik.polyplus.client.emotes.duo.DuoPlayers
import org.melmevik.polyplus.client.emotes.duo.Spot
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.pets.PetCollision
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sign
import kotlin.math.sin

/**
 * Emotes that need a ledge or a wall.
 *
 * Picking one looks for a fitting spot in the direction the player faces, then waits for the player to walk there
 * and stand still before playing it anchored to that spot. Walking too far away or taking too long cancels it.
 *
 * When no spot is found, an emote with a fallback plays unanchored from where the player stands; the rest are refused.
 */
object ContextEmotes {
    internal val LOGGER: Logger = LogManager.getLogger("polyplus/emotes")

    /**
     * The pending pick: anchor is what gets sent with the play, spot is where the player must
     * stand, and until is an absolute deadline in System.currentTimeMillis terms.
     */
    class Target(
        val emoteId: Int,
        val anchor: EmoteAnchor,
        val spot: Spot,
        val until: Long,
    )

    /** The spot the player is walking to, if any. */
    @Volatile
    internal var target: Target? = null
        /**
         * Only this object replaces the target; other code can only read it.
         */
        private set

    private class Found(val anchor: EmoteAnchor, val spot: Spot)

    /**
     * Every PetCollision.ray call overwrites this object's fraction and normals, so the results
     * must be read before the next cast.
     */
    private val ray = PetCollision.Ray()

    /** Time allowed to reach the spot. */
    private const val REACH_MS = 20_000L

    /** How close to the spot the player must be for the emote to start. */
    private const val START_DISTANCE = 0.30

    /** How far the anchor may move on the recheck before it counts as a different spot. */
    private const val ANCHOR_SLACK = 0.35

    /** A change of this in the anchor height is a different spot. */
    private const val ANCHOR_RISE = 0.10

    /** Farther than this from the spot cancels. */
    private const val GIVE_UP_DISTANCE = 6.0

    /**
     * The ledge probes step forward from LEDGE_FIRST to LEDGE_REACH in LEDGE_STEP increments,
     * which is ten probes at 0.35, 0.45 … 1.25. Each probe casts from PROBE_LIFT above the feet
     * down to PROBE_DEPTH below them.
     */
    private const val BODY_HEIGHT = 0.6
    private const val LEDGE_FIRST = 0.35
    private const val LEDGE_STEP = 0.10
    private const val LEDGE_REACH = 1.25
    private const val PROBE_LIFT = 0.05
    private const val PROBE_DEPTH = 1.0

    /** Shallowest drop that counts as a ledge. */
    private const val MIN_DROP = 0.40

    /** Deepest drop that counts as a ledge. */
    private const val MAX_DROP = 0.60

    private const val STEP_TOLERANCE = 0.05

    /** How far below foot height the lip of the drop is traced. */
    private const val EDGE_DIP = 0.05

    /** How far back from the lip the player stands. */
    private const val LEDGE_STAND_BACK = 0.30

    /** Heights, reach and stand-off of the wall probes. */
    private const val WALL_LOW = 0.40
    private const val WALL_HIGH = 1.30
    private const val WALL_REACH = 0.80
    private const val WALL_STAND_OFF = 0.30

    /**
     * Texts passed to DuoEmotes.tell when a pick is refused, cancelled or fails to send.
     */
    private const val NEEDS_LEDGE = "Stand at the edge of a ledge about half a block high"
    private const val NEEDS_WALL = "Stand with your back or side to a wall"
    private const val WALKED_AWAY = "Emote cancelled. You walked away from the spot"
    private const val TOO_SLOW = "You didn't reach the spot in time"

    private const val COULD_NOT_SEND = "Couldn't reach PolyPlus. Try again in a moment."

    /**
     * Looks for a spot for [emoteId] when it needs a ledge or a wall.
     *
     * Returns true once the click is handled, which includes playing the fallback or refusing it.
     *
     * Duo and floor emotes return false and are left to the caller.
     */
    fun begin(emoteId: Int): Boolean {
        // Clearing first means a new pick always drops a pending one, even when this call then
        // returns false.
        target = null
        val emote = CosmeticAssetCache.getEmote(emoteId) ?: return false
        if (emote.isDuo || emote.requirement == EmoteRequirement.FLOOR) return false

        val player = DuoPlayers.local() ?: return false
        // Without a level, found stays null and the pick falls through to the fallback or the
        // refusal.
        val found = level()?.let { find(it, player, emote.requirement) }
        when {
            // The deadline is 20 seconds after the click; for example, a click at 1000 ms gives
            // until = 21000.
            found != null -> target = Target(emoteId, found.anchor, found.spot, System.currentTimeMillis() + REACH_MS)
            emote.hasFallback -> play(emoteId, null)
            else -> DuoEmotes.tell(refusal(emote.requirement))
        }
        // This also returns true after a refusal, so the caller does nothing further.
        return true
    }

    /** Drops queued plays and any pending spot. Returns true when a spot was pending. */
    fun cancel(): Boolean {
        // Queued plays are dropped even when no spot is pending.
        EmoteApi.dropQueuedPlays()
        if (target == null) return false
        target = null
        return true
    }

    /** Plays the emote once the player stands settled on [target]. */
    internal fun tick(now: Long) {
        // Copies the volatile field once, so the whole tick works on the same target.
        val spot = target ?: return
        val player = DuoPlayers.local()
        if (player == null) {
            target = null
            return
        }

        // The distance is measured to the stand spot, not to the anchor.
        val distance = spot.spot.distanceTo(DuoPlayers.x(player), DuoPlayers.y(player), DuoPlayers.z(player))
        // The start branch comes first, so a settled player within 0.30 still starts after the
        // deadline. Between 0.30 and 6.0 before the deadline, or close but not settled, nothing
        // happens and the wait goes on.
        when {
            distance <= START_DISTANCE && settled(player, spot.emoteId) -> {
                target = null
                start(player, spot)
            }

            distance > GIVE_UP_DISTANCE -> { // they moved on; cancel
                target = null
                DuoEmotes.tell(WALKED_AWAY)
            }

            now >= spot.until -> {
                target = null
                DuoEmotes.tell(TOO_SLOW)
            }
        }
    }

    /**
     * False while blocking or swinging. Otherwise the cached emote decides through restrains. If
     * the emote is no longer cached, a single sampled flag decides.
     */
    private fun settled(player: class_742, emoteId: Int): Boolean {
        if (EmoteConditions.interrupts(player)) return false
        val signals = PlayerSignals.sample(player, 1f)
        val emote = CosmeticAssetCache.getEmote(emoteId) ?: return !signals.flag(16)
        return !emote.restrains(signals)
    }

    /**
     * Plays the emote that was set, against where the player stands now.
     *
     * A spot the surroundings still confirm is played there.
     *
     * Otherwise an emote with a fallback plays unanchored, and the rest are refused.
     */
    private fun start(player: class_742, spot: Target) {
        // An emote missing from the cache is treated as FLOOR, so recheck finds nothing and,
        // having no fallback, it is refused with the wall message.
        val emote = CosmeticAssetCache.getEmote(spot.emoteId)
        val requirement = emote?.requirement ?: EmoteRequirement.FLOOR
        // Probes from the player's current position, not from the stored spot.
        val fresh = level()?.let { recheck(it, player, requirement, spot.anchor) }
        when {
            fresh != null -> play(spot.emoteId, fresh)
            emote?.hasFallback == true -> play(spot.emoteId, null)
            else -> DuoEmotes.tell(refusal(requirement))
        }
    }

    /** Null when there is no spot to anchor to. */
    private fun recheck(
        level: class_638,
        player: class_742,
        requirement: EmoteRequirement,
        anchor: EmoteAnchor,
    ): EmoteAnchor? {
        if (!PlayerSignals.sample(player, 1f).flag(11)) return null
        // The anchor has to face along a grid axis.
        val offX = Math.round(-sin(Math.toRadians(anchor.yaw.toDouble()))).toInt()
        val offZ = Math.round(cos(Math.toRadians(anchor.yaw.toDouble()))).toInt()
        // A yaw of 90 gives offX -1, offZ 0 and passes. A yaw of 45 rounds to -1 and 1, sums to 2
        // and is rejected.
        if (abs(offX) + abs(offZ) != 1) return null

        // Where the player stands now.
        val x = DuoPlayers.x(player)
        val y = DuoPlayers.y(player)
        val z = DuoPlayers.z(player)
        val found = when (requirement) {
            EmoteRequirement.LEDGE -> ledge(level, x, y, z, offX, offZ)
            // A wall anchor's yaw faces away from the wall, so the negated offset points back at
            // it. Only that one side is probed, not the three that wall tries.
            EmoteRequirement.WALL -> wallAt(level, x, y, z, -offX, -offZ)
            EmoteRequirement.FLOOR -> null
        } ?: return null
        // Too far from the original anchor counts as a different spot.
        val moved = found.anchor
        // Squares are compared to avoid a square root. A 0.3 shift gives 0.09 ≤ 0.1225 and keeps
        // the spot; a 0.4 shift gives 0.16 and rejects it.
        val drift = (moved.x - anchor.x) * (moved.x - anchor.x) + (moved.z - anchor.z) * (moved.z - anchor.z)
        if (drift > ANCHOR_SLACK * ANCHOR_SLACK || abs(moved.y - anchor.y) > ANCHOR_RISE) return null
        return moved
    }

    /** Plays [emoteId] at [anchor], or unanchored when it is null. */
    private fun play(emoteId: Int, anchor: EmoteAnchor?) {
        // A dev bundle handles the play itself.
        if (DevBundles.playEmote(emoteId, anchor)) return

        // A solo play ends any duo in progress.
        DuoEmotes.cancelForSoloPlay()

        // The ticket is taken before launching. Failures of type PlayCancelled are dropped
        // silently; only other errors are logged and reported.
        val ticket = EmoteApi.playTicket()
        PolyPlusClient.SCOPE.launch {
            CosmeticService.playEmote(emoteId, anchor, ticket)
                .onFailure { error ->
                    if (error is EmoteApi.PlayCancelled) return@onFailure
                    LOGGER.warn("Couldn't play emote {}", emoteId, error)
                    DuoEmotes.tell(COULD_NOT_SEND)
                }
        }
    }

    private fun find(level: class_638, player: class_742, requirement: EmoteRequirement): Found? {
        if (!PlayerSignals.sample(player, 1f).flag(11)) return null

        // The look direction, snapped to the nearest grid axis.
        val radians = Math.toRadians(DuoPlayers.lookYaw(player).toDouble())
        // Yaw 0 gives direction (0, 1); yaw 90 gives (-1, 0).
        val lookX = -sin(radians)
        val lookZ = cos(radians)
        // Ties go to the X axis. At yaw 45 both components are 0.707 in size, so the offset
        // becomes (-1, 0).
        val offX = if (abs(lookX) >= abs(lookZ)) sign(lookX).toInt() else 0
        val offZ = if (offX == 0) sign(lookZ).toInt() else 0
        val x = DuoPlayers.x(player)
        val y = DuoPlayers.y(player)
        val z = DuoPlayers.z(player)
        return when (requirement) {
            EmoteRequirement.LEDGE -> ledge(level, x, y, z, offX, offZ)

            // The wall search gets the look direction but never probes along it.
            EmoteRequirement.WALL -> wall(level, x, y, z, offX, offZ)

            EmoteRequirement.FLOOR -> null
        }
    }

    /**
     * Fails if anything blocks the way forward at body height. It then casts downward at each step
     * and hands the first step whose drop is between 0.40 and 0.60 to edge.
     */
    private fun ledge(level: class_638, x: Double, y: Double, z: Double, offX: Int, offZ: Int): Found? {
        // Something in the way at body height.
        if (PetCollision.ray(
                level,
                x,
                y + BODY_HEIGHT,
                z,
                x + offX * LEDGE_REACH,
                y + BODY_HEIGHT,
                z + offZ * LEDGE_REACH,
                ray
            )) return null

        var progress = LEDGE_FIRST
        while (progress <= LEDGE_REACH + 1e-6) {
            val probeX = x + offX * progress
            val probeZ = z + offZ * progress
            val top = y + PROBE_LIFT
            // No hit within the cast means the ground is more than a block down, so there is no
            // ledge.
            if (!PetCollision.ray(level, probeX, top, probeZ, probeX, y - PROBE_DEPTH, probeZ, ray)) return null
            // The hit height is top plus the cast length times fraction. For example, fraction 0.5
            // hits at y + 0.05 − 0.525 = y − 0.475, a drop of 0.475 that counts as a ledge.
            val drop = y - (top + (y - PROBE_DEPTH - top) * ray.fraction)
            // A drop that is too deep ends the search rather than stepping further.
            if (drop > MAX_DROP) return null
            // The ground rises ahead.
            if (drop < -EDGE_DIP) return null
            // A drop under 0.40 keeps stepping forward.
            if (drop >= MIN_DROP) return edge(level, x, y, z, probeX, probeZ, offX, offZ)
            progress += LEDGE_STEP
        }
        return null
    }

    /** The anchor on the lip of the drop and the spot behind it. */
    private fun edge(
        level: class_638,
        x: Double,
        y: Double,
        z: Double,
        probeX: Double,
        probeZ: Double,
        offX: Int,
        offZ: Int,
    ): Found {
        // Traced just below foot height, so the ray meets the side of the block the player stands
        // on.
        val belt = y - EDGE_DIP
        // Trace back toward the player to find the face of the drop.
        val onTheLip = PetCollision.ray(level, probeX, belt, probeZ, x, belt, z, ray) &&
                ray.normalX == offX && ray.normalZ == offZ
        // Only a face whose normal points out over the drop counts. Otherwise fraction 0 puts the
        // edge at the probe point itself.
        val fraction = if (onTheLip) ray.fraction else 0.0
        val edgeX = probeX + (x - probeX) * fraction
        val edgeZ = probeZ + (z - probeZ) * fraction
        val yaw = yawOf(offX, offZ)
        return Found(
            EmoteAnchor(edgeX, y, edgeZ, yaw),
            Spot(edgeX - offX * LEDGE_STAND_BACK, y, edgeZ - offZ * LEDGE_STAND_BACK, yaw)
        )
    }

    private fun wall(level: class_638, x: Double, y: Double, z: Double, offX: Int, offZ: Int): Found? {
        // Behind and to either side; the nearest face wins.
        var best: Found? = null
        var nearest = Double.MAX_VALUE
        // Behind, then either side. Looking along (0, 1) tries (0, -1), (1, 0) and (-1, 0). A
        // strict less-than keeps the earlier entry on a tie, so a wall behind wins.
        for ((wx, wz) in arrayOf(-offX to -offZ, offZ to -offX, -offZ to offX)) {
            val found = wallAt(level, x, y, z, wx, wz) ?: continue
            // One offset axis is always zero, so this sum is just the distance to the face.
            val distance = abs(found.anchor.x - x) + abs(found.anchor.z - z)
            if (distance < nearest) {
                nearest = distance
                best = found
            }
        }
        return best
    }

    /** A wall in direction ([wx], [wz]), met at both the low and the high probe. */
    private fun wallAt(level: class_638, x: Double, y: Double, z: Double, wx: Int, wz: Int): Found? {
        // The anchor uses the distance from the low probe.
        val distance = face(level, x, y + WALL_LOW, z, wx, wz) ?: return null
        // The wall has to be there at the upper height too.
        face(level, x, y + WALL_HIGH, z, wx, wz) ?: return null
        val anchorX = x + wx * distance
        val anchorZ = z + wz * distance
        // The anchor faces out of the wall, and the stand spot sits 0.30 in front of it.
        val yaw = yawOf(-wx, -wz)
        return Found(
            EmoteAnchor(anchorX, y, anchorZ, yaw),
            Spot(anchorX - wx * WALL_STAND_OFF, y, anchorZ - wz * WALL_STAND_OFF, yaw)
        )
    }

    /** How far along the line the block met, or null when it didn't. */
    private fun face(level: class_638, x: Double, y: Double, z: Double, wx: Int, wz: Int): Double? {
        if (!PetCollision.ray(level, x, y, z, x + wx * WALL_REACH, y, z + wz * WALL_REACH, ray)) return null
        // The normal must point straight back along the probe, so a side face met at an angle is
        // rejected.
        if (ray.normalX != -wx || ray.normalZ != -wz) return null
        // For example, fraction 0.5 means the face is 0.40 blocks away.
        return ray.fraction * WALL_REACH
    }

    /** The yaw that faces that way. */
    private fun yawOf(offX: Int, offZ: Int): Float =
        DuoPlacement.wrap(Math.toDegrees(atan2(-offX.toDouble(), offZ.toDouble())).toFloat())

    /**
     * A null here makes begin and start skip probing.
     */
    private fun level(): class_638? =
        class_310.method_1551().field_1687

    /**
     * Any requirement other than LEDGE gets the wall message, including FLOOR from an uncached
     * emote in start.
     */
    private fun refusal(requirement: EmoteRequirement): String =
        if (requirement == EmoteRequirement.LEDGE) NEEDS_LEDGE else NEEDS_WALL
}
