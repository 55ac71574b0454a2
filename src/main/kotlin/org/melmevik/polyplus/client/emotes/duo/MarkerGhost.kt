/*
 * Draws a tinted ghost player at a marked spot, previewing where a duo or context emote will be
 * performed. Callers re-mark the spot through markDuo or markContext, and draw shows the ghost
 * only while that mark is fresh, the view is not hidden, and the camera is not standing inside the
 * spot. One GhostPlayer is reused while it belongs to the current world, and a new one is built
 * when the world changes. A change of key re-resolves the emote, role and pose timing and restarts
 * the fade-in. Any RuntimeException while drawing turns the ghost off for the rest of the session.
 */
package org.melmevik.polyplus.client.emotes.duo

import androidx.compose.runtime.internal.StabilityInferred
import net.minecraft.class_310
import net.minecraft.class_638
import net.minecraft.class_742
import net.minecraft.class_757
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.EmoteRole
import org.melmevik.polyplus.client.emotes.context.ContextEmotes
import org.melmevik.polyplus.client.emotes.playback.EmoteController
import org.melmevik.polyplus.client.lobby.LobbyCompat
import org.melmevik.polyplus.client.lobby.LobbyHologram
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor

@StabilityInferred(parameters = 1)
internal object MarkerGhost {
    private val LOGGER: Logger = LogManager.getLogger("polyplus/emotes")

    // Fixed clock for the ghost's emote controller
    private val SOURCE_GONE: () -> Long = { 0L }

    /**
     * Player handed to the ghost each frame; when null, ghostFor falls back to mc.field_1724.
     */
    private var source: class_742? = null

    private var ghost: GhostPlayer? = null
    /**
     * Set only by guarded and never reset here, so one failure stops all later draws.
     */
    private var failed = false

    /**
     * Identity of the current mark, compared with equals: the request id for duo marks, the Target
     * object itself for context marks.
     */
    private var key: Any? = null
    private var spot: Spot? = null
    private var ready = false
    private var emote: Emote? = null
    private var role: EmoteRole? = null
    private var poseMs = 0L
    /**
     * Key last applied to the ghost; create resets it so a new instance is always posed.
     */
    private var posedKey: Any? = null

    /**
     * Long.MIN_VALUE means unmarked: now minus MIN_VALUE overflows to a negative age, so fresh
     * returns false.
     */
    private var markedAt = Long.MIN_VALUE
    private var shownAt = 0L

    private const val CONTEXT_ROLE = 0

    /**
     * Compares by reference, and a null entity never matches, even while no ghost exists.
     */
    @JvmStatic
    fun isGhost(entity: Any?): Boolean = entity != null && entity === ghost

    /**
     * A duo approach missing its spot or anchor clears the mark instead of marking, and the
     * follower becomes the ghost's source.
     */
    internal fun markDuo(approach: DuoEmotes.Approach) {
        val spot = approach.spot
        if (spot == null) {
            clear()
            return
        }
        val anchor = approach.anchor
        if (anchor == null) {
            clear()
            return
        }
        mark(
            approach.request.requestId,
            spot,
            anchor,
            approach.emote,
            approach.request.emoteId,
            approach.emote.roleIndex(1),
            approach.ready,
            approach.follower,
        )
    }

    /**
     * Context marks use role 0, are never ready (so always idle tint), have no source, and take
     * their emote from the cache by id.
     */
    internal fun markContext(target: ContextEmotes.Target) = mark(target, target.spot, target.anchor, null, target.emoteId, CONTEXT_ROLE, false, null)

    /**
     * Keeps key, emote and ghost, so re-marking the same key later does not restart the pose.
     */
    internal fun clear() {
        spot = null
        source = null
        markedAt = Long.MIN_VALUE
    }

    /**
     * The same key marked again within STALE_MS keeps its fade-in; e.g. marks at 0 and 300 keep
     * shownAt 0, but a mark at 1000 after a gap resets shownAt to 1000.
     */
    private fun mark(key: Any, spot: Spot, anchor: EmoteAnchor, emote: Emote?, emoteId: Int, roleIndex: Int, ready: Boolean, source: class_742?) {
        val now = System.currentTimeMillis()
        if (key != this.key) {
            // May be null when the cache has no such emote, in which case pose stops any playing
            // emote.
            val played = emote ?: CosmeticAssetCache.getEmote(emoteId)
            this.key = key
            this.emote = played
            this.role = DuoPlacement.role(roleIndex, anchor, spot.x, spot.y, spot.z, spot.yaw)
            this.poseMs = MarkerGhostRules.poseMillis(played?.roleDelay(roleIndex) ?: 0f)
            this.shownAt = now
        } else if (!MarkerGhostRules.fresh(markedAt, now)) {
            this.shownAt = now
        }
        this.spot = spot
        this.ready = ready
        this.source = source
        this.markedAt = now
    }

    private fun hidden(mc: class_310): Boolean = mc.field_1690.field_1842 || LobbyScene.terrainActive()

    /**
     * Returns the spot only when the mark is fresh, the view is not hidden, and the camera is
     * outside the ghost's space.
     */
    private fun visible(mc: class_310, now: Long, cameraX: Double, cameraY: Double, cameraZ: Double): Spot? {
        val s = this.spot ?: return null
        if (!MarkerGhostRules.fresh(markedAt, now) || hidden(mc)) return null
        if (MarkerGhostRules.surrounds(cameraX, cameraY, cameraZ, s.x, s.y, s.z)) return null
        return s
    }

    /**
     * Fade-in fraction; 300 ms after shownAt gives 0.5.
     */
    private fun progress(now: Long): Double = MarkerGhostRules.appear(now - shownAt)

    private fun controller(player: class_742): EmoteController = (player as PlayerEmotesAccess).`polyplus$emoteController`()

    /**
     * Returns null when there is no world or the ghost cannot be built.
     */
    private fun ghostFor(mc: class_310, spot: Spot): GhostPlayer? {
        val world = mc.field_1687 ?: return null
        val instance = ghost?.takeIf { it.method_37908() === world } ?: create(world) ?: return null
        instance.source = source ?: mc.field_1724
        instance.place(spot.x, spot.y, spot.z, spot.yaw)
        pose(instance)
        return instance
    }

    private fun create(world: class_638): GhostPlayer? {
        // The old ghost's emote is stopped with blending, and the field is cleared before
        // construction so a failed build leaves no stale ghost.
        ghost?.let { controller(it).stop() }
        ghost = null
        val instance = runCatching { GhostPlayer(world) }.getOrNull() ?: return null
        controller(instance).clock = SOURCE_GONE
        ghost = instance
        posedKey = null
        return instance
    }

    private fun pose(ghost: GhostPlayer) {
        val controller = controller(ghost)
        val wanted = emote
        if (wanted == null) {
            if (controller.isActive && !controller.isBlendingOut) controller.stop()
            posedKey = key
            return
        }
        // Skipping here stops the emote restarting every frame while the same mark stays up.
        if (posedKey == key && controller.playing === wanted && !controller.isBlendingOut) return
        controller.play(wanted, poseMs, role = role)
        posedKey = key
    }

    /**
     * Only RuntimeException is caught; the first one also clears both LobbyHologram flags.
     */
    private inline fun guarded(block: () -> Unit) {
        if (failed) return
        try {
            block()
        } catch (error: RuntimeException) {
            failed = true
            LobbyHologram.drawing = false
            LobbyHologram.extracting = false
            LOGGER.warn("Turned off the emote marker ghost for this session after it failed to render", error)
        }
    }

    /**
     * Runs once per frame and gives up quietly at each missing piece.
     */
    @JvmStatic
    fun draw(renderer: class_757) = guarded {
        val mc = class_310.method_1551()
        val now = System.currentTimeMillis()
        val camera = LobbyCompat.cameraPosition(renderer)
        val spot = visible(mc, now, camera.field_1352, camera.field_1351, camera.field_1350) ?: return@guarded
        val player = ghostFor(mc, spot) ?: return@guarded
        LobbyHologram.drawGhost(renderer, player, progress(now), MarkerGhostRules.tint(ready), alpha = 1.0f)
    }
}
