/*
 * Drives one player's emote playback: play starts a session and records its start times, tick
 * advances it each client tick, and applyToModel poses the model during rendering. Both tick and
 * applyToModel run frame, and the status code it returns goes to holdStep, which decides whether
 * the emote keeps playing, freezes on its held pose, or ends. Ending goes through beginStop, which
 * starts a blend-out; settle clears the emote once the blend and settle time have passed. End
 * notices wait in pendingEnd until the end of the next tick, or until takeEnd pulls one out
 * sooner. The wearer key names this player's state inside the shared scene and must be forgotten
 * whenever it changes or the emote is replaced.
 */
package org.melmevik.polyplus.client.emotes.playback

import java.util.concurrent.atomic.AtomicLong
import net.minecraft.class_156
import net.minecraft.class_3532
import net.minecraft.class_591
import net.minecraft.class_742
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.cosmetics.assets.RemoteTextures
import org.melmevik.polyplus.client.cosmetics.render.CosmeticOrigin
import org.melmevik.polyplus.client.cosmetics.render.CosmeticView
import org.melmevik.polyplus.client.cosmetics.render.CosmeticWearers
import org.melmevik.polyplus.client.cosmetics.render.FirstPersonView
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignalRecord
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.emotes.EmoteRole
import org.melmevik.polyplus.client.emotes.EmoteServerClock
import org.melmevik.polyplus.client.emotes.EndedEmote
import org.melmevik.polyplus.client.emotes.conditions.EmoteConditions
import org.melmevik.polyplus.client.emotes.duo.DuoEmoteState
import org.melmevik.polyplus.client.emotes.duo.DuoEmotes
import org.melmevik.polyplus.client.emotes.duo.DuoPlacement
import org.melmevik.polyplus.client.emotes.duo.DuoPlayers
import org.melmevik.polyplus.client.emotes.props.EmotePropDraw
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewRenderer
import org.melmevik.polyplus.client.lobby.LobbyAvatar
import org.melmevik.polyplus.client.render.PlayerRenderContext

/**
 * When preview is true, applyToModel uses neutral signals instead of the render context's signals.
 */
class EmoteController(
    private val preview: Boolean = false,
) {
    private var emote: Emote? = null
    private var role: EmoteRole? = null
    private var placed: EmoteRole? = null
    private var startMs: Long = 0L
    private var clockOrigin = 0.0
    /**
     * When set, this replaces the default time source for now(). startMs and the frame age are
     * measured against whichever source is in use, so swapping it mid-emote shifts the computed
     * age.
     */
    var clock: (() -> Long)? = null
    private fun now(): Long = clock.let { c -> if (c != null) c() else class_156.method_658() }

    /**
     * Always returns true. It first forgets the old emote's scene state for the current wearer. A
     * call without emoteId is local, so any networked emote still running has its end notice
     * queued. A networked call drops a pending notice instead. Example: elapsedMs 500 puts startMs
     * 500 ms before now, so the first frame's age is 0.5 s. Negative values count as 0.
     */
    fun play(
        emote: Emote,
        elapsedMs: Long = 0L,
        emoteId: Int? = null,
        role: EmoteRole? = null,
        startTime: Long? = null,
        dev: Boolean = false,
    ): Boolean {
        this.emote?.scene?.forget(wearer)
        if (emoteId == null) {
            noteNetworkedEnd()
        } else {
            pendingEnd = null
        }
        this.emote = emote
        this.role = role
        placed = null
        startMs = now() - elapsedMs.coerceAtLeast(0L)
        // clockOrigin is in seconds on the server clock: either the given startTime, or server now
        // minus the elapsed time. frame adds the local age to it to get the scene time.
        clockOrigin = (startTime ?: (EmoteServerClock.now() - elapsedMs.coerceAtLeast(0L))) / MS_PER_SECOND
        holding = false
        stopping = false
        playingEmoteId = emoteId
        playingStartTime = startTime
        playingDev = dev
        // Snapshot of the API request counter, carried into this session's end notice.
        playingRequests = EmoteApi.playRequestCount()
        return true
    }

    val playing: Emote? get() = emote

    /**
     * Reads null once stopping, so a blend-out is not reported again as a running networked emote.
     */
    val networkedEmoteId: Int? get() = if (emote != null && !stopping) playingEmoteId else null
    val playsSolo: Boolean get() = emote != null && !stopping && !inSharedSession()

    val isActive: Boolean get() = emote != null
    val isBlendingOut: Boolean get() = emote != null && stopping

    /**
     * Read through another controller's partnerFinished to learn whether this side is done.
     */
    private val finished: Boolean
        get() = stopping || holding

    private var holding = false
    /**
     * heldAge is the age captured when holding begins; frame passes it as the live age while
     * holding.
     */
    private var heldAge = 0f
    private var lastAge = 0f
    private var stopping = false
    private var stoppedAt = 0.0

    private var playingEmoteId: Int? = null

    private var playingStartTime: Long? = null
    private var playingDev = false
    private var playingRequests = 0L

    /**
     * Realigns only the local start, and only while the same session (matching startTime) is
     * playing and not stopping. clockOrigin is left alone. Returns whether it applied.
     */
    fun retime(startTime: Long, elapsedMs: Long): Boolean =
        emote != null && !stopping && playingStartTime == startTime &&
            run { startMs = now() - elapsedMs.coerceAtLeast(0L); true }

    /**
     * Passing notifyServer false discards any queued notice. The session fields are cleared before
     * beginStop, so sameSession and networkedEmoteId no longer match during the blend-out.
     */
    fun stop(notifyServer: Boolean = true) {
        if (notifyServer) noteNetworkedEnd() else pendingEnd = null
        playingEmoteId = null
        playingStartTime = null
        playingDev = false
        beginStop()
    }

    private var pendingEnd: EndedEmote? = null

    /**
     * One-shot: once taken, tick has nothing left to deliver.
     */
    internal fun takeEnd(): EndedEmote? = pendingEnd.also { pendingEnd = null }

    private fun noteNetworkedEnd() {
        // endNotice gives null when there is no networked id (idle, stopping or local play);
        // pendingEnd then stays as it was.
        endNotice(networkedEmoteId, automatic = false)?.let { pendingEnd = it }
    }

    private fun endNotice(id: Int?, automatic: Boolean): EndedEmote? =
        id?.let { EndedEmote(it, playingStartTime, playingRequests, automatic, playingDev) }

    /**
     * Starts as a unique counter value until own() derives the key from the player's UUID.
     */
    private var wearer = NEXT_WEARER.incrementAndGet()
    private var lobby = false

    private fun own(player: class_742) {
        val id = player.method_5667()
        // Folds both UUID halves into one key. The lobby mask keeps a lobby avatar apart from the
        // same player in the world.
        val local = id.mostSignificantBits xor id.leastSignificantBits xor if (lobby) LOBBY_WEARER else 0L
        if (local == wearer) return
        // State stored under the old key is dropped before the key switches.
        emote?.scene?.forget(wearer)
        wearer = local
    }

    /**
     * 12-float origin filled by CosmeticOrigin and handed to scene.frame on every frame.
     */
    private val root = FloatArray(12)
    private var owner: class_742? = null

    /**
     * Built once and reused by every react call, instead of creating new capturing lambdas each
     * time.
     */
    private val sharedCheck: () -> Boolean = { inSharedSession() }
    private val partnerCheck: () -> Boolean = { partnerFinished() }
    private val markCheck: () -> Boolean = { onMark() }

    fun tick(player: class_742) {
        lobby = when (player) {
            is LobbyAvatar -> true; else -> false
        }
        owner = player
        own(player)
        val current = emote
        // placed is null in the lobby or when idle, kept as it is while stopping, and otherwise
        // recomputed from DuoEmotes for the current session.
        placed = if (lobby || current == null) null else if (stopping) placed else DuoEmotes.roleFor(player, playingEmoteId, current)
        if (current != null) {
            if (stopping) {
                settle(current)
            } else if (!lobby && EmoteConditions.blocking(player)) {
                end()
            } else {
                current.scene.standing()
                val signals = if (lobby) PlayerSignals.NEUTRAL else PlayerSignals.sample(player, 1f)
                val propTarget = placed ?: role
                // Only solo emotes in the world turn the body toward the head.
                if (propTarget == null && inWorld(player)) faceHead(player, signals)
                // Swinging passes orders 2 into frame; otherwise orders is 0.
                val orders = if (!lobby && EmoteConditions.swinging(player)) 2 else 0
                val fx = tickRoot(current, player)
                react(frame(current, signals, orders, fx))
            }
        }
        // This runs after frame and react, so a notice queued by end() in this tick is delivered
        // in the same tick.
        pendingEnd?.let {
            pendingEnd = null
            EmoteApi.onEmoteEnded(player, it)
        }
    }

    /**
     * Nothing is posed on the render where settle clears the emote. A negative status skips
     * posing, but react still gets it and ends the emote.
     */
    fun applyToModel(model: class_591, renderContext: PlayerRenderContext) {
        val current = emote ?: return
        if (stopping && settle(current)) return
        EmotePoser.feed(model, current.scene)
        val signals = if (lobby || preview) PlayerSignals.NEUTRAL else renderContext.signals
        val root = renderRoot(current)
        val status = frame(current, signals, 0, root)
        if (status >= 0) EmotePoser.apply(model, current.scene, current.allowsVanillaPose)
        react(status)
    }

    private var propDraw: EmotePropDraw? = null

    /**
     * Returns null unless the prop texture is registered. The cached draw is reused while the skin
     * is the same object and the texture is equal; otherwise a new buffer of skin.frameFloats
     * floats is allocated. The current prop frame is copied in on every call.
     */
    internal fun props(): EmotePropDraw? {
        val current = emote ?: return null
        val skin = current.scene.props ?: return null
        val texture = current.propsTexture ?: return null
        if (!RemoteTextures.isRegistered(texture)) return null
        val draw = propDraw?.takeIf { it.skin === skin && it.texture == texture }
            ?: EmotePropDraw(skin, FloatArray(skin.frameFloats), texture).also { propDraw = it }
        current.scene.copyProps(draw.frame)
        return draw
    }

    /**
     * age is seconds since startMs. Example: startMs 2000 ms before now with clockOrigin 100.0
     * gives age 2.0 and time 102.0. A negative result means the scene ended; the other bits are
     * read by holdStep.
     */
    private fun frame(current: Emote, signals: PlayerSignalRecord, orders: Int, fx: Int): Int {
        val age = (now() - startMs) / MS_PER_SECOND
        lastAge = age.toFloat()
        val live = if (holding) heldAge else lastAge
        val target = placed ?: role
        // Clipping is turned off with NO_CLIP during the blend-out; otherwise the clip depends on
        // whether a role target exists.
        val clip = if (stopping) NO_CLIP else current.clip(target != null)
        val local = !lobby && wearer == CosmeticWearers.localWearer
        val freeze = holding && !stopping
        val time = clockOrigin + age
        val visual = clockOrigin - startMs / MS_PER_SECOND
        val computed = current.scene.clock(wearer, time, visual, EmoteClock.seconds())
        return current.scene.frame(
            wearer, computed, signals, orders, clip, live, target, freeze, root, fx,
            local, detail(local),
        )
    }

    /**
     * Returns 1 for the local player viewing through its own eyes. It returns 0 for the local
     * player otherwise, and for the lobby, a missing owner or a preview. All other players get a
     * detail level from CosmeticWearers based on squared camera distance; for example, an offset
     * of (3, 4, 0) passes 25.
     */
    private fun detail(local: Boolean): Int {
        val player = owner
        return when {
            local -> if (FirstPersonView.ownEyes()) 1 else 0
            lobby || player == null -> 0
            previewing(player) -> 0
            else -> {
                val dx = player.method_23317() - CosmeticOrigin.cameraX
                val dy = player.method_23318() - CosmeticOrigin.cameraY
                val dz = player.method_23321() - CosmeticOrigin.cameraZ
                CosmeticWearers.emoteDetail(wearer, entityId(player), dx * dx + dy * dy + dz * dz)
            }
        }
    }

    /**
     * Returns the fx flag: 0 when the scene has no effects, otherwise 1 in the world after placing
     * root at the player.
     */
    private fun tickRoot(current: Emote, player: class_742): Int {
        if (!current.scene.hasEffects) return 0
        CosmeticWearers.begin()
        place(player, 1f)
        return if (inWorld(player)) 1 else 0
    }

    /**
     * Returns 2 when a held layer pose exists outside the lobby and the player is in the world. A
     * missing owner leaves root still and returns 0.
     */
    private fun renderRoot(current: Emote): Int {
        if (!current.scene.hasEffects) return 0
        CosmeticWearers.begin()
        val player = owner ?: run {
            CosmeticOrigin.still(root)
            return 0
        }
        val held = EmoteLayerPose.held()
        if (held != null && !lobby) {
            CosmeticOrigin.fromLayer(root, CosmeticView.unshadow(held))
            return if (inWorld(player)) 2 else 0
        }
        place(player, 1f)
        return if (inWorld(player)) 1 else 0
    }

    private fun inWorld(player: class_742): Boolean = !lobby && !previewing(player)

    private fun faceHead(player: class_742, signals: PlayerSignalRecord) {
        // Skips the turn when signal flag 16 or flag 12 is set.
        if (signals.flag(16) || signals.flag(12)) return
        val body = DuoPlayers.bodyYaw(player)
        // Moves the body HEAD_FOLLOW of the way along the wrapped head offset. Example: body 10
        // and head 50 give a body yaw of 30.
        DuoPlayers.turnBody(player, body + DuoPlacement.wrap(DuoPlayers.headYaw(player) - body) * HEAD_FOLLOW)
    }

    private fun previewing(player: class_742): Boolean =
        PlayerPreviewRenderer.isRenderingPreview() ||
            PlayerPreviewRenderer.previewEquipment(player.method_5628()) != null

    private fun entityId(player: class_742): Int = player.method_5628()

    private fun place(player: class_742, pt: Float) {
        val pos = player.method_30950(pt)
        val yaw = class_3532.method_17821(pt, player.field_6220, player.field_6283)
        CosmeticOrigin.fromWorld(root, pos.field_1352, pos.field_1351, pos.field_1350, yaw, PLAYER_SCALE)
    }

    /**
     * Status is ignored during the blend-out. On HOLD, heldAge is captured only on the first
     * switch into holding, so the frozen pose stays put.
     */
    private fun react(status: Int) {
        if (stopping) return
        when (holdStep(status, holding, sharedCheck, partnerCheck, markCheck)) {
            HoldStep.PLAY -> Unit
            HoldStep.HOLD -> if (!holding) { holding = true; heldAge = lastAge }
            HoldStep.END -> end()
        }
    }

    private fun inSharedSession(): Boolean {
        val player = owner ?: return false
        if (lobby) return false
        val shared = DuoEmoteState.sharedFor(player.method_5667()) ?: return false
        return sameSession(shared.emoteId, shared.startTime)
    }

    private fun sameSession(emoteId: Int, startTime: Long): Boolean =
        playingEmoteId == emoteId && playingStartTime == startTime

    /**
     * True only within 1.0 of this role's mark spot placed around the shared anchor.
     */
    private fun onMark(): Boolean {
        val player = owner ?: return false
        if (!inSharedSession()) return false
        val uuid = player.method_5667()
        val shared = DuoEmoteState.sharedFor(uuid) ?: return false
        val role = DuoEmoteState.roleOf(uuid) ?: return false
        val mark = emote?.mark(role) ?: return false
        val anchor = DuoPlacement.spot(shared.anchor, mark)
        return anchor.distanceTo(DuoPlayers.x(player), DuoPlayers.y(player), DuoPlayers.z(player)) <= 1.0
    }

    /**
     * Any missing session, partner or role counts as finished, which makes holdStep end rather
     * than hold. A partner found locally in the same session answers with its own finished flag.
     * Otherwise a controlled emote never reports the partner as done, and an uncontrolled one
     * judges the partner's role timing against server time since the shared start.
     */
    private fun partnerFinished(): Boolean {
        val player = owner ?: return true
        val uuid = player.method_5667()
        val shared = DuoEmoteState.sharedFor(uuid) ?: return true
        if (!sameSession(shared.emoteId, shared.startTime)) return true
        val partnerUuid = DuoEmoteState.partnerOf(uuid) ?: return true
        val partner = DuoPlayers.find(partnerUuid)
        if (partner != null && partner !== player) {
            val emotes = (partner as PlayerEmotesAccess).`polyplus$emoteController`()
            if (emotes.plays(shared.emoteId, shared.startTime)) return emotes.finished
        }
        val current = emote ?: return true
        val role = DuoEmoteState.roleOf(partnerUuid) ?: return true
        if (current.controlled) return false
        val index = current.roleIndex(role)
        return Emote.roleDone(
            current.roleSeconds(index), current.roleLoops(index),
            EmoteServerClock.now() - shared.startTime, current.roleDelay(index),
        )
    }

    private fun plays(emoteId: Int, startTime: Long): Boolean = emote != null && sameSession(emoteId, startTime)

    /**
     * The automatic notice is built from playingEmoteId before beginStop runs.
     */
    private fun end() {
        endNotice(playingEmoteId, automatic = true)?.let { pendingEnd = it }
        beginStop()
    }

    /**
     * Repeated calls do nothing, so stoppedAt keeps the first stop time.
     */
    private fun beginStop() {
        if (emote == null || stopping) return
        stopping = true
        stoppedAt = EmoteClock.seconds()
    }

    /**
     * Returns false until BLEND_SECONDS + SETTLE_SECONDS (0.19 s) have passed since the stop, then
     * clears the emote and returns true.
     */
    private fun settle(current: Emote): Boolean {
        if (EmoteClock.seconds() - stoppedAt < BLEND_SECONDS + SETTLE_SECONDS) return false
        current.scene.forget(wearer)
        emote = null
        role = null
        placed = null
        stopping = false
        holding = false
        return true
    }

    fun breakRings() {
        emote?.scene?.breakRings(wearer)
    }

    enum class HoldStep { PLAY, HOLD, END }

    companion object {
        private const val BLEND_SECONDS = 0.14
        private const val SETTLE_SECONDS = 0.05

        private const val PLAYER_SCALE = 0.9375f
        private const val HEAD_FOLLOW = 0.5f
        private const val MS_PER_SECOND = 1000.0
        private const val NO_CLIP = -1

        /**
         * Shared by every controller, so new controllers get distinct wearer keys before own()
         * runs.
         */
        private val NEXT_WEARER = AtomicLong(6840123409045651456L)

        /**
         * XORed into the wearer key for lobby avatars.
         */
        private const val LOBBY_WEARER = 0x4C4F4242594C4FL

        private const val MOVE_CANCELS = 0x30

        private const val KEPT_CANCELS = 0xFC0

        /**
         * Example: status 0x14 has bit 4 set, but movedOnly holds (0x10 is in MOVE_CANCELS, and
         * nothing in KEPT_CANCELS is set). If onMark is true, the masked value 0x14 and 0x1002 is
         * 0, so the result is PLAY. With status 0x1002 while not holding and in a shared session,
         * the result is HOLD until partnerDone returns true.
         */
        fun holdStep(
            status: Int,
            holding: Boolean,
            shared: () -> Boolean,
            partnerDone: () -> Boolean,
            onMark: () -> Boolean = { false },
        ): HoldStep {
            if (status < 0) return HoldStep.END
            // Bit 4 ends the emote unless the player only moved and already stands on the mark.
            if (status and 4 != 0 &&
                !(movedOnly(status) && onMark())
            ) return HoldStep.END
            if (!holding) {
                // Without these bits playback continues; with them, only a shared session may hold.
                val kept = status and 0x1002
                if (kept == 0) return HoldStep.PLAY
                if (!shared()) return HoldStep.END
            }
            // Once holding, each call only asks whether the partner is done.
            return if (partnerDone()) HoldStep.END else HoldStep.HOLD
        }

        /**
         * True when some MOVE_CANCELS bit is set and no KEPT_CANCELS bit is set.
         */
        private fun movedOnly(status: Int): Boolean =
            status and MOVE_CANCELS != 0 && status and KEPT_CANCELS == 0
    }
}
