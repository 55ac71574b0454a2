/*
 * Runs the client half of two-player emotes. It lists nearby PolyPlus players to ask, sends and
 * answers requests through DuoEmoteState, and loads the emote models those requests name. It asks
 * the server to start once leader and follower are settled on their marks, and to stop when the
 * local player strays from theirs. The tick handler registered in init drives the order: privacy
 * sync, reset on leaving a world, departed cancels, request follow-up, context emotes, start, then
 * stop. Mutable fields are main-thread state, except syncedPrivacy, which a coroutine may write.
 * Feedback reaches the player only through the notice queue via tell.
 */
package org.melmevik.polyplus.client.emotes.duo

import java.util.UUID
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.launch

import net.minecraft.class_742

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusCosmeticsConfig
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.cosmetics.EmoteRevision
import org.melmevik.polyplus.client.cosmetics.signals.PlayerSignals
import org.melmevik.polyplus.client.emotes.Emote
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.emotes.EmoteRole
import org.melmevik.polyplus.client.emotes.conditions.EmoteConditions
import org.melmevik.polyplus.client.emotes.context.ContextEmotes
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.network.http.responses.SharedEmote
import org.melmevik.polyplus.client.network.http.responses.SharedEmotePrivacy
import org.melmevik.polyplus.client.network.http.responses.SharedEmoteResult
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Client side of duo emotes: finding nearby PolyPlus players, answering
 * requests, starting once both players are in place, and stopping when the
 * local player walks away from their spot.
 */
object DuoEmotes {
    internal val LOGGER: Logger = LogManager.getLogger("polyplus/emotes")

    /** How close another PolyPlus player must be before you can ask them. */
    const val NEARBY_BLOCKS = 8.0

    /** The role [player] plays in their duo or solo emote, or null if they have none for [emoteId]. */
    fun roleFor(player: class_742, emoteId: Int?, emote: Emote): EmoteRole? {
        // No emote id means no role. A shared session takes precedence over a solo one. A session
        // for a different emote returns null rather than falling back to the solo role.
        if (emoteId == null) return null
        val solo = DuoEmoteState.sharedFor(player.method_5667())
        if (solo == null) return soloRole(player, emoteId)
        if (solo.emoteId != emoteId) return null
        // The seat from DuoEmoteState is mapped through emote.roleIndex, so the emote decides
        // which role each seat plays. The role is placed from the shared anchor and the player's
        // live position and body yaw.
        val seat = DuoEmoteState.roleOf(player.method_5667()) ?: return null
        return DuoPlacement.role(
            emote.roleIndex(seat),
            solo.anchor,
            DuoPlayers.x(player), DuoPlayers.y(player), DuoPlayers.z(player),
            DuoPlayers.bodyYaw(player),
        )
    }

    /** The role of a solo emote, placed at its own anchor. */
    private fun soloRole(player: class_742, emoteId: Int): EmoteRole? {
        // A solo emote without an anchor gets no placed role.
        val solo = DuoEmoteState.soloFor(player.method_5667()) ?: return null
        if (solo.emoteId != emoteId) return null
        val anchor = solo.anchor ?: return null
        return DuoPlacement.role(
            SOLO_ROLE, anchor,
            DuoPlayers.x(player), DuoPlayers.y(player), DuoPlayers.z(player),
            DuoPlayers.bodyYaw(player),
        )
    }

    /** Is this one of the two-player emotes? */
    fun isDuo(emoteId: Int): Boolean = CosmeticAssetCache.getEmote(emoteId)?.isDuo == true

    /** Starts loading the given emotes so they are ready when a request needs them. */
    fun preload(emoteIds: Collection<Int>) {
        // load returns early for ids already cached or already loading, so repeated preloads are
        // cheap.
        for (id in emoteIds) load(id)
    }

    /**
     * Only the Int form of the key is checked, so a load keyed by an EmoteRevision does not match
     * here.
     */
    fun isLoading(emoteId: Int): Boolean = emoteId in loading

    /** Emote ids or revisions whose models are being loaded. */
    internal val loading = HashSet<Any>()

    /**
     * distance is the straight-line distance between the two players' positions, in blocks, as
     * measured in nearby().
     */
    class Partner(val uuid: UUID, val name: String, val distance: Double)

    /**
     * The players standing close enough to ask, nearest first, and the index of
     * the one to preselect (-1 when there are none).
     */
    class Nearby(val partners: List<Partner>, val preselected: Int)

    /**
     * PolyPlus players within [NEARBY_BLOCKS] of you. The one closest to your
     * crosshair is preselected, otherwise the nearest.
     */
    fun nearby(): Nearby {
        // Outside a world there is nobody to list, and the preselected index is -1.
        val local = DuoPlayers.local() ?: return Nearby(emptyList(), -1)
        val eyeX = DuoPlayers.x(local)
        // The look ray starts at eye height. Yaw 0 points along +Z and positive pitch points down;
        // for example, yaw 90° and pitch 0 give look (-1, 0, 0).
        val eyeY = DuoPlayers.y(local) + DuoPlayers.eyeHeight()
        val eyeZ = DuoPlayers.z(local)
        val yaw = Math.toRadians(DuoPlayers.lookYaw(local).toDouble())
        val pitch = Math.toRadians(DuoPlayers.pitch(local).toDouble())
        val lookX = -sin(yaw) * cos(pitch)
        val lookY = -sin(pitch)
        val lookZ = cos(yaw) * cos(pitch)

        // Each entry pairs a candidate with its angle from the crosshair, in degrees.
        val preselectedAngle = ArrayList<Pair<Partner, Double>>()
        for (player in DuoPlayers.loaded()) {
            // The local player is skipped both by identity and by DuoPlayers.isLocal.
            if (player === local || DuoPlayers.isLocal(player)) continue
            if (!CosmeticCatalog.isPolyPlusUser(player.method_5667())) continue
            val dx = DuoPlayers.x(player) - DuoPlayers.x(local)
            val dy = DuoPlayers.y(player) - DuoPlayers.y(local)
            val dz = DuoPlayers.z(player) - DuoPlayers.z(local)
            // The range check uses the full 3D distance. A player 6 blocks away and 6 up (about
            // 8.49) is therefore excluded.
            val distance = sqrt(dx * dx + dy * dy + dz * dz)
            if (distance > NEARBY_BLOCKS) continue

            val tx = DuoPlayers.x(player) - eyeX
            // The aimed-at point is one block above the candidate's position.
            val ty = DuoPlayers.y(player) + 1.0 - eyeY
            val tz = DuoPlayers.z(player) - eyeZ
            // The length is floored at 1e-6 so a target at the eye does not divide by zero. The
            // dot product is clamped because rounding can push it past ±1, and acos would then
            // return NaN.
            val length = sqrt(tx * tx + ty * ty + tz * tz).coerceAtLeast(1.0e-6)
            val dot = ((tx * lookX + ty * lookY + tz * lookZ) / length).coerceIn(-1.0, 1.0)
            preselectedAngle.add(
                Partner(player.method_5667(), DuoPlayers.name(player), distance) to Math.toDegrees(acos(dot)),
            )
        }
        // Sorting happens first so the chosen index matches the returned list. With 20° at 3
        // blocks and 10° at 5 blocks, index 1 is preselected. With nobody inside LOOK_DEGREES, the
        // nearest player (index 0) is preselected.
        preselectedAngle.sortBy { it.first.distance }
        val looked = preselectedAngle.withIndex()
            .filter { it.value.second <= LOOK_DEGREES }
            .minByOrNull { it.value.second }?.index
        return Nearby(preselectedAngle.map { it.first }, looked ?: if (preselectedAngle.isEmpty()) -1 else 0)
    }

    /** Asks [partner] to do this emote with you. */
    fun ask(emoteId: Int, partner: UUID) {
        // Loading starts before the request is sent so the model can be ready if the partner
        // accepts. A send failure only logs and queues a notice.
        preload(listOf(emoteId))
        DuoEmoteState.request(emoteId, partner).onFailure {
            LOGGER.warn("Couldn't ask {} for duo emote {}", partner, emoteId, it)
            tell("Couldn't reach PolyPlus. Try again in a moment.")
        }
    }

    /** Explains an empty selection without sending a request. */
    fun tellNobodyNearby() {
        tell(NOBODY_NEARBY)
    }

    private const val AN_EMOTE = "Duo emote"

    /**
     * Only presses answer; releases (pressed false) are ignored.
     */
    fun onAcceptKey(pressed: Boolean) { if (pressed) answer(accepted = true) }
    fun onDeclineKey(pressed: Boolean) { if (pressed) answer(accepted = false) }

    private const val COULD_NOT_SEND = "Couldn't reach PolyPlus. Try again in a moment."
    private const val COULD_NOT_SAVE = "Couldn't save who can send you duo emote requests"
    private const val NOBODY_NEARBY = "Nobody with PolyPlus is close enough. Stand within 8 blocks of them."

    /** Stops whatever the stop key applies to: a pending play, a sent request, a shared or a solo emote. */
    fun onStopKey(pressed: Boolean) {
        if (!pressed) return
        // Pending plays are cancelled even when there is no local player. Whether a context marker
        // was cancelled feeds DuoStop.plan, together with the shared-emote, open-request and
        // cancelled-ask state.
        val markerCancelled = cancelPendingPlays()
        val local = DuoPlayers.localOrLobby() ?: return
        val askCancelled = DuoEmoteState.cancelSentAsks()
        val plan = DuoStop.plan(
            markerCancelled, DuoEmoteState.sharedFor(local.method_5667()) != null,
            DuoEmoteState.hasOpenRequests(),
            askCancelled,
        )

        // Only the Shared plan contacts the server. The solo stop is decided separately, so one
        // press can do both.
        if (plan == DuoStop.Shared) sendStop()
        if (DuoStop.stopsSolo(plan, EmoteApi.playsSolo(local))) EmoteApi.stop(local)
    }

    /**
     * Cancels pending plays and returns whether a context marker was pending.
     * Also discards a play already sent, see [EmoteApi.cancelSentPlay].
     */
    fun cancelPendingPlays(): Boolean {
        // Wheel selection, context marker, then the already-sent play are cancelled. Only the
        // marker result is reported.
        EmoteWheelOverlay.cancelPending()
        val markerCancelled = ContextEmotes.cancel()
        EmoteApi.cancelSentPlay()
        return markerCancelled
    }

    /** Cancels pending plays and stops the shared emote. */
    fun stopAll() {
        cancelPendingPlays()

        val local = DuoPlayers.localOrLobby()
        // With no local player, stopShared gets a null id. A null result skips logging.
        DuoEmoteState.stopShared(local?.method_5667())
            ?.onFailure { LOGGER.warn("Couldn't stop the duo emote", it) }
    }

    fun onPrivacyPicked(value: DuoEmoteRequests) {
        // choosePrivacy records the pick at once, and the save then runs in the client scope. A
        // null result ends the coroutine with no change.
        val save = DuoEmoteState.choosePrivacy(value.privacy)
        PolyPlusClient.SCOPE.launch {
            val result = DuoEmoteState.savePrivacy(save) ?: return@launch
            if (result.isSuccess) {
                // Already in the config, so the tick has nothing to write back.
                syncedPrivacy = value.privacy
            }
            result.onFailure { failure ->
                LOGGER.warn("Couldn't save the duo emote request setting", failure)
                tell(COULD_NOT_SAVE)
                // Put the config back to the setting DuoEmoteState still holds.
                ClientPlatform.runOnMain {
                    val saved = DuoEmoteState.privacy
                    if (saved != SharedEmotePrivacy.Unknown && !DuoEmoteState.savingPrivacy) {
                        syncedPrivacy = saved
                        PolyPlusCosmeticsConfig.setDuoEmoteRequests(DuoEmoteRequests.of(saved))
                    }
                }
            }
        }
    }

    /** Tells the player why a request they sent was turned down. */
    internal fun onError(code: String, message: String, requestId: Long?) {
        // An error that failAsk matches to no sent ask returns null, and nothing is shown.
        val failed = DuoEmoteState.failAsk(code, message, requestId) ?: return
        LOGGER.warn("The duo emote request to {} was turned down ({}): {}", failed.target, code, message)
        val name = nameOf(failed.target)
        // Codes that are not listed fall back to the generic connection message.
        tell(
            when (code) {
                "not_owned" -> "You don't own that emote"
                "shared_emote_pending" -> "You already have a request open with $name"
                "player_offline" -> "$name isn't online right now"
                "rate_limited" -> "Too many requests. Wait a moment and try again."
                "bad_request" -> "$name can't do duo emotes"
                else -> "Couldn't reach PolyPlus. Try again in a moment."
            },
        )
    }

    private fun answer(accepted: Boolean) {
        // Only the first incoming prompt is answered per press.
        val request = incomingPrompt() ?: return
        if (request.requestId in answered) return
        // Marked before sending so another key press does not answer it twice.
        answered.add(request.requestId)
        // Marking the request as shown lets noticeFor word its ending as a prompt the player saw.
        shownPrompts.add(request.requestId)
        DuoEmoteState.respond(request.requestId, accepted).onFailure {
            // Let them try again.
            answered.remove(request.requestId)
            LOGGER.warn("Couldn't answer duo emote request {}", request.requestId, it)
            tell("Couldn't reach PolyPlus. Try again in a moment.")
        }
    }

    internal fun incomingPrompt(): DuoEmoteState.Request? = incomingPrompts().firstOrNull()
    internal fun incomingPrompts(): List<DuoEmoteState.Request> = DuoEmoteState.incomingPrompts()

    /** Records that [request] was actually shown to the player. */
    internal fun promptShown(request: DuoEmoteState.Request) {
        shownPrompts.add(request.requestId)
    }

    /**
     * notices.show picks the text visible at time now, or null when there is none.
     */
    internal fun visibleNotice(now: Long): String? = notices.show(now)

    /** A request you sent, still waiting on an answer. */
    internal fun waiting(): DuoEmoteState.Request? =
        DuoEmoteState.outgoingRequests().firstOrNull { !it.accepted }

    /**
     * The accepted request being set up: where the follower has to stand and
     * whether both players are ready. Null while no request is accepted or its
     * emote is not loaded yet.
     */
    internal fun approach(): Approach? {
        // An accepted outgoing request is preferred over an accepted incoming one.
        val request = DuoEmoteState.outgoingRequests().firstOrNull { it.accepted }
            ?: DuoEmoteState.incomingRequests().firstOrNull { it.accepted }
            ?: return null
        // If the cached model is missing or not a duo, this returns null. load does nothing when
        // the model is already cached, so a cached non-duo model keeps the result null on every
        // tick.
        val seats = emoteFor(request.emoteId, request.revision)?.takeIf { it.isDuo } ?: run {
            load(request.emoteId, request.revision)
            return null
        }
        val local = DuoPlayers.local() ?: return null
        val partner = DuoPlayers.find(request.partner)
        // The requester leads. On an incoming request the partner leads and the local player
        // follows; otherwise it is the reverse.
        val leader = if (request.incoming) partner else local
        val follower = if (request.incoming) local else partner
        // Mark 0 is the initiator's and mark 1 the partner's. The anchor comes from the leader's
        // position and head yaw, and the follower's spot is derived from it.
        val initiator = seats.mark(0) ?: return null
        val partnerMark = seats.mark(1) ?: return null
        // If the leader is not loaded here, anchor and spot stay null and ready is false, but an
        // Approach is still returned.
        val anchor = leader?.let {
            DuoPlacement.anchorFrom(
                DuoPlayers.x(it), DuoPlayers.y(it), DuoPlayers.z(it),
                DuoPlayers.headYaw(it), initiator,
            )
        }
        val spot = anchor?.let { DuoPlacement.spot(it, partnerMark) }
        // Ready requires the follower to be in place per DuoPlacement.ready, plus both players
        // settled.
        val ready = spot != null && leader != null && follower != null &&
            DuoPlacement.ready(
                spot,
                DuoPlayers.x(follower), DuoPlayers.y(follower), DuoPlayers.z(follower),
                DuoPlayers.headYaw(follower),
            ) && settled(seats, leader) && settled(seats, follower)
        return Approach(request, seats, leader, follower, anchor, spot, ready)
    }

    /**
     * leader, follower, anchor and spot are null wherever the needed player is not loaded on this
     * client.
     */
    class Approach(
        val request: DuoEmoteState.Request,
        val emote: Emote,
        val leader: class_742?,
        val follower: class_742?,
        val anchor: EmoteAnchor?,
        val spot: Spot?,
        val ready: Boolean,
    ) {
        /** True when the local player sent the request and so leads it. */
        val leading: Boolean get() = !request.incoming
    }

    /**
     * A player is settled when the emote does not restrain their sampled signals and no emote
     * condition interrupts them.
     */
    private fun settled(emote: Emote, player: class_742): Boolean =
        !emote.restrains(PlayerSignals.sample(player, 1f)) && !EmoteConditions.interrupts(player)

    /**
     * The player's name: the live one while they are loaded, otherwise from
     * [PlayerNamesRepository], which is asked once per player. "Someone" until
     * it knows.
     */
    internal fun nameOf(uuid: UUID): String {
        // A loaded player's live name wins over the repository.
        DuoPlayers.find(uuid)?.let { return DuoPlayers.name(it) }
        val id = uuid.toString()
        PlayerNamesRepository.names.value[id]?.let { return it }
        // requestedNames makes resolve fire once per uuid until the world is left, which clears
        // the set. Names that arrive later are read from the repository's current value.
        if (requestedNames.add(id)) PlayerNamesRepository.resolve(listOf(id))
        return SOMEONE
    }

    /**
     * Unknown ids fall back to the generic label.
     */
    internal fun emoteName(emoteId: Int): String = CosmeticCatalog.getEmoteDefinition(emoteId)?.name ?: AN_EMOTE

    /** Clears the local player's emotes before they play one of their own. */
    fun stopBeforeLocalPlay() {
        // This ends the shared emote only on this client through CosmeticSync, with no stop sent
        // to the server, then stops any solo emote at once.
        ContextEmotes.cancel()
        EmoteApi.cancelSentPlay()
        val local = DuoPlayers.localOrLobby() ?: return
        DuoEmoteState.stopForLocalPlay(local.method_5667())?.let {
            CosmeticSync.endSharedLocally(it.players)
        }
        if (EmoteApi.playsSolo(local)) EmoteApi.stopNow(local)
    }

    /** Ends the local player's shared emote on this client only. */
    fun cancelForSoloPlay() {
        // Unlike stopBeforeLocalPlay, this leaves context markers, sent plays and solo emotes
        // untouched.
        val local = DuoPlayers.localOrLobby() ?: return
        DuoEmoteState.stopForLocalPlay(local.method_5667())?.let {
            CosmeticSync.endSharedLocally(it.players)
        }
    }

    private fun sendStop(): Boolean {
        val result = DuoEmoteState.stop()
        result.onFailure { LOGGER.warn("Couldn't stop the duo emote", it) }
        return result.isSuccess
    }

    private fun tick() {
        // One timestamp per tick keeps every timer in this tick consistent.
        val now = System.currentTimeMillis()

        if (PolyConnection.isConnected()) DuoEmoteState.ensurePrivacy()
        // Follow the server's value into the config once it is known.
        if (!DuoEmoteState.savingPrivacy) {
            val saved = DuoEmoteState.privacy
            if (saved != SharedEmotePrivacy.Unknown && saved != syncedPrivacy) {
                syncedPrivacy = saved
                PolyPlusCosmeticsConfig.setDuoEmoteRequests(DuoEmoteRequests.of(saved))
            }
        }

        // Without a local player, all per-world tracking is reset and the rest of the tick is
        // skipped.
        if (DuoPlayers.local() == null) {
            // Out of a world: forget requests, prompts and notices.
            known.clear()
            shownPrompts.clear()
            notices.clear()
            DuoEmoteState.dropEndings()
            requestedNames.clear()
            ContextEmotes.cancel()
            return
        }

        if (PolyConnection.isConnected()) DuoEmoteState.cancelDeparted()

        // Requests are followed before startWhenReady, so endings and acceptances from this tick
        // are seen before starting.
        followRequests()
        ContextEmotes.tick(now)
        startWhenReady(now)
        stopWhenLeft(now)
    }

    private fun followRequests() {
        // With nothing tracked and nothing pending, the diff is skipped and leftover prompt marks
        // are dropped.
        if (known.isEmpty() && !DuoEmoteState.hasRequests() && !DuoEmoteState.hasEndings()) {
            if (shownPrompts.isNotEmpty()) shownPrompts.clear()
            return
        }

        val current = DuoEmoteState.unresolvedRequests().associateBy { it.requestId }
        // followUp diffs last tick's known requests against the current ones. Each ending frees
        // its answered mark so the id is not blocked, and may queue a notice.
        for (ending in DuoEmoteState.followUp(known, current)) {
            answered.remove(ending.request.requestId)
            noticeFor(ending.request, ending.result)?.let(::tell)
        }

        // known is replaced wholesale so the next tick diffs against this snapshot. shownPrompts
        // keeps only ids still open.
        known.clear()
        known.putAll(current)
        shownPrompts.retainAll(current.keys)

        // Load every referenced emote, not just incoming prompts: outgoing and
        // accepted requests need its marks too.
        for (request in current.values) load(request.emoteId, request.revision)
    }

    /**
     * Whether the prompt was shown is passed on so duoNotice can choose the wording. A null result
     * queues nothing.
     */
    private fun noticeFor(
        request: DuoEmoteState.Request,
        result: SharedEmoteResult?,
    ): String? = duoNotice(
        request,
        result,
        nameOf(request.partner),
        request.requestId in shownPrompts,
    )

    private fun startWhenReady(now: Long) {
        // Only the leader starts the emote.
        val approach = approach()?.takeIf { it.leading }
        val anchor = approach?.anchor
        if (approach == null || anchor == null || !approach.ready) {
            readyFor = null
            return
        }
        // readySince resets whenever the ready request changes. Ready must hold for READY_HOLD_MS
        // without a break, because any non-ready tick clears readyFor.
        val id = approach.request.requestId
        if (readyFor != id) {
            readyFor = id
            readySince = now
        }
        if (now - readySince < READY_HOLD_MS) return
        // After a send, start is repeated at most every START_RETRY_MS while still ready. For
        // example, sent at t=2000, the next try comes at t≥3000.
        if (startSentFor == id && now - startSentAt < START_RETRY_MS) return

        startSentFor = id
        startSentAt = now
        DuoEmoteState.start(id, anchor)
            .onFailure { LOGGER.warn("Couldn't start duo emote {}", id, it) }
    }

    private fun stopWhenLeft(now: Long) {
        val local = DuoPlayers.local() ?: return
        val seat = DuoEmoteState.sharedFor(local.method_5667()) ?: return
        // Once a stop for this session succeeded, the check is not repeated.
        if (leftSession == seat) return

        val role = DuoEmoteState.roleOf(local.method_5667()) ?: return
        val emoteVersion = DuoEmoteState.revisionOf(seat)
        val model = emoteFor(seat.emoteId, emoteVersion)
        if (model == null) {
            // Without the model there is no mark to measure against; load it
            // and check again on a later tick.
            load(seat.emoteId, emoteVersion)
            return
        }
        // The local role indexes the mark directly.
        val mark = model.mark(role) ?: return

        val spot = DuoPlacement.spot(seat.anchor, mark)
        val distance = spot.distanceTo(DuoPlayers.x(local), DuoPlayers.y(local), DuoPlayers.z(local))
        // Within 1 block of the spot, the player still counts as in place.
        if (distance <= 1.0) return

        // After a failed stop, retries wait until stopRetryAt. A different session is tried at
        // once.
        if (stopFailedFor == seat && now < stopRetryAt) return
        DuoEmoteState.stop()
            .onSuccess {
                leftSession = seat
                stopFailedFor = null
            }
            .onFailure {
                // Warn once per session, not on every retry.
                if (stopFailedFor != seat) LOGGER.warn("Couldn't stop the duo emote", it)
                stopFailedFor = seat
                stopRetryAt = now + STOP_RETRY_MS
            }
    }

    /** The exact revision named by the request/session, with id fallback. */
    private fun emoteFor(emoteId: Int, emoteVersion: EmoteRevision?): Emote? =
        if (emoteVersion != null) CosmeticAssetCache.getEmote(emoteVersion)
        else CosmeticAssetCache.getEmote(emoteId)

    /**
     * Loads are keyed by revision when one is given, so revisions of one id load separately. The
     * call returns early when the model is cached or already loading.
     */
    private fun load(emoteId: Int, emoteVersion: EmoteRevision? = null) {
        val key: Any = emoteVersion ?: emoteId
        if (emoteFor(emoteId, emoteVersion) != null) return
        if (!loading.add(key)) return

        // The key is removed in finally on the main thread, so a failed load can be retried by the
        // next call.
        PolyPlusClient.SCOPE.launch {
            try {
                if (emoteVersion != null) CosmeticAssetCache.ensureEmoteLoaded(emoteVersion)
                else CosmeticAssetCache.ensureEmoteLoaded(emoteId)
            } finally {
                // The set is only touched on the main thread.
                ClientPlatform.runOnMain { loading.remove(key) }
            }
        }
    }

    /**
     * The queue is created with NOTICE_MS.
     */
    private val notices = NoticeQueue(NOTICE_MS)
    internal fun tell(text: String) {
        notices.add(text)
    }

    /**
     * Maps requestId to last tick's snapshot of unresolved requests, which followRequests diffs.
     */
    private val known = HashMap<String, DuoEmoteState.Request>()
    /**
     * Ids of prompts the player saw or answered, pruned to open requests each tick.
     */
    private val shownPrompts = HashSet<String>()
    /**
     * Ids with an answer in flight or sent; an id is removed on send failure or when the request
     * ends.
     */
    private val answered = HashSet<String>()
    private val requestedNames = HashSet<String>()
    /**
     * readyFor and readySince time the continuous ready hold for one request id.
     */
    private var readyFor: String? = null
    private var readySince = 0L
    /**
     * startSentFor and startSentAt throttle repeated start sends for one request.
     */
    private var startSentFor: String? = null
    private var startSentAt = 0L
    /**
     * leftSession is the session already stopped for walking away. stopFailedFor and stopRetryAt
     * throttle failed stops.
     */
    private var leftSession: SharedEmote? = null
    private var stopFailedFor: SharedEmote? = null
    private var stopRetryAt = 0L
    /**
     * Written from the save coroutine as well as the tick, hence volatile.
     */
    @Volatile
    private var syncedPrivacy: SharedEmotePrivacy = SharedEmotePrivacy.Unknown

    /** The seat of a solo or context emote: the initiator's. */
    private const val SOLO_ROLE = 0

    /** How far from the crosshair, in degrees, a player can be and still be preselected. */
    private const val LOOK_DEGREES = 12.0
    private const val BODY_CENTER = 1.0
    /**
     * Tick timings in milliseconds.
     */
    private const val READY_HOLD_MS = 500L
    private const val START_RETRY_MS = 1_000L
    private const val STOP_RETRY_MS = 1_000L
    private const val NOTICE_MS = 3500L

    /** How an unknown player is named where no live copy of them exists. */
    private const val SOMEONE = "Someone"

    /**
     * The handler is registered when the object is first initialized, so tick runs only after
     * something first touches DuoEmotes.
     */
    /** Touches the object, so its init registers the tick handler once. */
    fun initialize() {}

    init {
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                tick()
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }
}
