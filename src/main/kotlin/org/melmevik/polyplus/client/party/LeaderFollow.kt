package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.events.Event
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.notifications.v1.Notification
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.http.PartyApi
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.network.http.responses.HostedJoinResult
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.SessionInvite
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.events.WebSocketMessage

/**
 * Follow the party leader. Reads the leader's location off the party state:
 *  - a **hosted world** (`session:<id>`): offer to join it, by invite or by asking;
 *  - a **server**: offer a card to join the leader's server once it has been checked.
 */
object LeaderFollow {
    internal val LOGGER = LogManager.getLogger()

    /** Lifetime of a card and of its notice. */
    private const val CARD_MS = 60_000L

    /** Min gap between entering a hosted world and joining again. */
    private const val JOIN_COOLDOWN_MS = 15_000L

    /** Location key prefix marking a hosted world. */
    private const val SESSION_PREFIX = "session:"

    /** Fallback request lifetime when its expiry can't be parsed. */
    private const val REQUEST_MS = 60_000L

    /** Tolerance past a request's deadline before it times out locally. */
    private const val REQUEST_GRACE_MS = 5_000L

    /** A followable hosted world, or null. */
    var hosted by mutableStateOf<Hosted?>(null)
        private set
    private var hostedNotice: Notification? = null

    /** The pending prompt for the leader's server, or null. */
    var card by mutableStateOf<Card?>(null)
        private set
    private var lastKey: String? = null
    private var lastParty: String? = null
    private var notice: Notification? = null

    /** Listen for hosted-join request updates from the websocket. */
    fun earlyInitialize() {
        object : EventHandler<WebSocketMessage>() {
            override fun handle(event: WebSocketMessage): Boolean {
                // Both updates are handed to the main thread, where every other read and write of
                // the hosted prompt also happens.
                when (val packet = (event as WebSocketMessage).packet) {
                    is ClientboundPacket.HostedJoinRequestSent -> ClientPlatform.runOnMain { onRequestSent(packet) }
                    is ClientboundPacket.HostedJoinResolved -> ClientPlatform.runOnMain { onResolved(packet) }
                    else -> Unit
                }
                return false
            }

            override fun getEventClass() = WebSocketMessage::class.java
        }.register()
    }

    /** The hosted world this player leads, unless we're in it already. */
    fun hostedFor(player: String): Hosted? = hosted?.takeUnless { it.here }?.takeIf { PartyRepository.samePlayer(it.leader, player) }

    /** Plain dismiss: mark the prompt dismissed and drop its notice. */
    fun dismissHosted() {
        hosted?.dismissed = true
        hostedNotice?.let(PartyNotices::retire)
        hostedNotice = null
    }

    /** Join the notice's world unless the prompt has since moved on to another. */
    private fun joinHostedFromNotice(sessionId: String) {
        if (hosted?.sessionId != sessionId) return
        join(true)
    }

    /** Join the world the party leader is playing: by invite when on hand, by request otherwise. */
    fun joinHosted() = join(false)

    private fun join(fromNotice: Boolean) {
        val wanted = hosted?.takeUnless { it.here } ?: return
        // Ignored while a join or request is out, or within 15 s of entering. joinedAt starts at
        // 0, so a fresh prompt's first join always passes.
        if (wanted.busy || System.currentTimeMillis() - wanted.joinedAt < JOIN_COOLDOWN_MS) return // cooldown
        wanted.joining = true
        wanted.fromNotice = fromNotice
        // The join is underway; its notice goes.
        hostedNotice?.let(PartyNotices::retire)
        hostedNotice = null
        // The coroutine holds on to this Hosted. By the time a reply lands, the prompt may have
        // been replaced, which is why enter and markRequested compare it with the current one.
        PolyPlusClient.SCOPE.launch {
            // An invite on hand is used directly; otherwise ask to join.
            SessionsApi.incomingInvites().onFailure {
                LOGGER.error("Failed to look up session {} to join the party leader", wanted.sessionId, it)
                ClientPlatform.runOnMain {
                    wanted.joining = false
                    SocialErrors.emit("Couldn't reach Poly+ to join ${wanted.name}'s world", it)
                }
                // A failed lookup stops here, so no request is sent that an unseen invite might
                // have made unnecessary.
                return@launch
            }.getOrThrow().firstOrNull { it.sessionId == wanted.sessionId }?.let { invite ->
                ClientPlatform.runOnMain {
                    wanted.joining = false
                    enter(wanted, invite)
                }
                return@launch
            }
            // No invite - ask to be let in.
            PartyApi.requestHostedJoin(wanted.sessionId)
                .onSuccess { ClientPlatform.runOnMain {
                    wanted.joining = false
                    markRequested(wanted, it.id, it.expiresAt)
                } }
                .onFailure { ClientPlatform.runOnMain {
                    wanted.joining = false
                    requestFailed(wanted, it)
                } }
        }
    }

    /** Accept the invite into the leader's world; a join started from the notice also opens the dialogs. */
    internal fun enter(target: Hosted, invite: SessionInvite) {
        // The prompt may have moved to another world, or we may have arrived, while the invite
        // lookup was out.
        if (hosted != target || target.here) return
        target.joinedAt = System.currentTimeMillis()
        PartyJoin.world("${target.name}'s world") { SessionsRepository.accept(invite) }
        // The dialogs open only when PartyJoin actually has a join pending.
        if (target.fromNotice && PartyJoin.pending != null) PartyNotices.showDialogs()
    }

    /** Accept the invite this request produced, failing soft when it has lapsed. */
    private fun acceptInvite(target: Hosted, matching: (SessionInvite) -> Boolean) {
        target.joining = true
        PolyPlusClient.SCOPE.launch {
            // A failed lookup is reported the same as a lapsed invite.
            val invite = SessionsApi.incomingInvites().getOrNull()?.firstOrNull(matching)
            ClientPlatform.runOnMain {
                target.joining = false
                if (invite == null) SocialErrors.emit("The invite to ${target.name}'s world is gone")
                else enter(target, invite)
            }
        }
    }

    /** Note that [target] has asked to join and when that ask lapses for good. */
    internal fun markRequested(target: Hosted, requestId: String, expiresAt: String) {
        // A late reply for a prompt that has since been replaced is dropped.
        if (hosted != target) return
        target.requestId = requestId
        target.requested = true
        target.requestUntil = expiry(expiresAt)
    }

    /** When a request expiring at [at] lapses here: the deadline plus a grace period. */
    private fun expiry(at: String): Long {
        // For example, an expiry of 12:00:00Z lapses locally at 12:00:05Z. Unparseable text falls
        // back to now + 60 000 + 5 000 ms.
        val deadline = runCatching { Instant.parse(at).toEpochMilli() }
            .getOrDefault(System.currentTimeMillis() + REQUEST_MS)
        return deadline + REQUEST_GRACE_MS
    }

    /** Report a request the service refused. */
    internal fun requestFailed(target: Hosted, error: Throwable) {
        LOGGER.warn("Asking to join session {} failed", target.sessionId, error)
        when (PartyErrors.code(error)) {
            "blocked" -> SocialErrors.emit("You can't join ${target.name}'s world")
            "join_request_pending" -> { // In hand already; wait for it to be answered.
                target.requested = true
                // The service does not return the existing request's expiry, so the fallback
                // window of now + 65 000 ms is used.
                target.requestUntil = System.currentTimeMillis() + REQUEST_MS + REQUEST_GRACE_MS
            }
            // An invite slipped in while the call was out; take it.
            "already_invited_to_session" -> acceptInvite(target) { it.sessionId == target.sessionId }
            else -> SocialErrors.emit(
                PartyErrors.message(error, "Couldn't ask to join ${target.name}'s world")
            )
        }
    }

    private fun onRequestSent(packet: ClientboundPacket.HostedJoinRequestSent) {
        val target = hosted?.takeIf { it.sessionId == packet.sessionId } ?: return
        markRequested(target, packet.requestId, packet.expiresAt)
    }

    /** A delivered yes lands as the invite to accept; a delivered no as a word about it. */
    private fun onResolved(packet: ClientboundPacket.HostedJoinResolved) {
        // Match by id once known; until then, by session for a pending request.
        val target = hosted?.takeIf {
            // The websocket resolve can arrive before the request id is known. Until then, a
            // pending request is matched on its session alone.
            it.requestId == packet.requestId ||
                (it.requestId == null && it.requested && it.sessionId == packet.sessionId)
        } ?: return
        // The request is cleared first so that busy drops, whichever way the answer goes.
        target.requested = false
        target.requestId = null
        when (packet.result) {
            // An invite id names the exact invite. Without one, any invite to the same session is
            // taken.
            HostedJoinResult.Allowed -> packet.inviteId
                ?.let { id -> acceptInvite(target) { it.id == id } }
                ?: acceptInvite(target) { it.sessionId == target.sessionId }
            HostedJoinResult.Denied -> SocialErrors.emit("${target.name} didn't let you join their world")
            HostedJoinResult.Expired -> SocialErrors.emit("${target.name} didn't answer your request to join")
            else -> SocialErrors.emit("Your request to join ${target.name}'s world was cancelled")
        }
    }

    /** Follow the leader's world: expose it to the join affordances, or retract it once they leave it. */
    private fun trackHosted(party: Party?) {
        // Nothing is tracked while we lead the party, or while the leader is offline or missing.
        val leader = party?.takeIf { !PartyRepository.isLeader(it) }?.let { it.member(it.leader) }
        val state = leader?.takeIf { it.online }?.state
        val key = state?.location?.takeIf { it.kind == LocationKind.HostedWorld }?.key?.takeIf { it.startsWith(SESSION_PREFIX) }
        val session = key?.removePrefix(SESSION_PREFIX)
        // We count as here when our own location key equals the leader's hosted-world key.
        val here = key != null && key == PartyPresence.local.location.key
        val held = hosted
        // Same leader and world: refresh whether we're with them.
        if (held != null && held.sessionId == session && PartyRepository.samePlayer(held.leader, leader?.player ?: "")) {
            held.here = here
            // A question unanswered past its deadline has timed out here.
            if (held.requested && System.currentTimeMillis() > held.requestUntil) {
                held.requested = false
                held.requestId = null
                SocialErrors.emit("${held.name} didn't answer your request to join")
            }
            return
        }
        // The leader moved on (or gave the world up): the old prompt goes with it.
        hostedNotice?.let(PartyNotices::retire)
        hostedNotice = null
        if (session != null && leader != null) {
            // A new Hosted starts with no request, no dismissal and a zero cooldown.
            hosted = Hosted(leader.player, session).also { it.here = here }
            // No notice while in the menu.
            if (!here && PartyPresence.local.location.kind != LocationKind.Menu) {
                hostedNotice = PartyNotices.send(
                    "${PlayerNamesRepository.nameOr(leader.player)} is playing in a hosted world", CARD_MS.toFloat(), "Join",
                    { joinHostedFromNotice(session) }
                )
            }
        } else {
            hosted = null
        }
    }

    fun dismiss() {
        // Closing the in-flight probe keeps a dropped card from leaving a check running.
        card?.probe?.close()
        card = null
        notice?.let(PartyNotices::retire)
        notice = null
    }

    /** Start the join for this notice's server, unless the card has since changed. */
    private fun joinFromNotice(key: String) {
        // A notice for an older server must not start a check on the current card.
        if (card?.key != key) return
        requestJoin()
        PartyNotices.showDialogs()
    }

    /** Start checking whether the leader's server can be joined. */
    fun requestJoin() {
        val target = card ?: return
        // A set probe means a check is in flight, and cleared means one has passed. An
        // incompatible result leaves both unset, so the check can be rerun.
        if (target.probe != null || target.cleared) return
        // Starting a check restarts the card's 60 s lifetime.
        target.shownAt = System.currentTimeMillis()
        target.checking = true // stays "Checking..." until the check lands.
        target.probe = ServerCheck(target.address)
    }

    fun tick() {
        val party = PartyRepository.party.value
        trackHosted(party)
        // Without a party, or while leading it, nothing is offered. lastKey is cleared and
        // lastParty kept, so a later party change is still detected.
        if (party == null || PartyRepository.isLeader(party)) {
            if (card != null) dismiss()
            lastKey = null
            lastParty = party?.id
            return
        }
        val leader = party.member(party.leader)
        val server = leader?.state?.location?.takeIf { it.kind == LocationKind.Server && it.display != null }
        val key = server?.key
        // On a party change, the leader's current server is only recorded. Joining a party whose
        // leader is already on a server does not prompt.
        if (party.id != lastParty) { // Reset on party change: only a later move of the leader prompts.
            if (card != null) dismiss()
            lastParty = party.id
            lastKey = key
            return
        }
        // New server seen -> prompt; same -> leave it be.
        if (key != lastKey) {
            lastKey = key
            dismiss()
            val address = server?.display
            // Only offer addresses that pass the safety check.
            if (key != null && PlayTogether.isSafeServerAddress(address) && address != null &&
                key != PartyPresence.local.location.key && leader != null
            ) {
                val name = PlayerNamesRepository.nameOr(leader.player)
                card = Card(leader.player, name, address, key, System.currentTimeMillis())
                // As with hosted worlds, no notice is shown at the menu, though the card is still
                // set.
                if (PartyPresence.local.location.kind != LocationKind.Menu) {
                    notice = PartyNotices.send("$name is playing on $address", CARD_MS.toFloat(), "Join", {
                        joinFromNotice(key)
                    })
                }
            }
        }
        val target = card ?: return
        // A card lapses 60 s after shownAt, for example shown at t = 0 and dropped on the first
        // tick after t = 60 000.
        if (System.currentTimeMillis() - target.shownAt > CARD_MS) return dismiss()
        // Once our location key matches the card's key, the card is dropped.
        if (target.key == PartyPresence.local.location.key) return dismiss() // Caught up with them.
        val probe = target.probe ?: return
        when (val result = probe.poll()) {
            ServerCheck.Result.PENDING -> Unit
            // Only an incompatible result carries the server's version.
            ServerCheck.Result.INCOMPATIBLE ->
                finishCheck(target, result, serverVersion = probe.serverVersion)
            else -> finishCheck(target, result, serverVersion = null)
        }
    }

    /** Land the check's verdict on the card. */
    private fun finishCheck(target: Card, result: ServerCheck.Result, serverVersion: String?) {
        target.check = result
        // A blank version is stored as null. Any other result clears the card for joining.
        if (result == ServerCheck.Result.INCOMPATIBLE) target.needs = serverVersion?.takeUnless { it.isBlank() }
        else target.cleared = true
        target.checking = false
        target.probe = null
    }

    class Card(val leader: String, val name: String, val address: String, val key: String, var shownAt: Long) {
        var check by mutableStateOf(ServerCheck.Result.PENDING)
        var needs by mutableStateOf<String?>(null)
        var checking by mutableStateOf(false)
        var cleared by mutableStateOf(false)

        /** The in-flight server check. */
        var probe: ServerCheck? = null
    }

    /** A hosted world the party leader is playing in, offered as a join. */
    class Hosted(
        val leader: String,
        val sessionId: String,
    ) {
        /** True once we're in it, and the prompt goes quiet. */
        var here by mutableStateOf(false)

        /** True while the direct join call is out, so its button doesn't stack. */
        var joining by mutableStateOf(false)

        /** True from asking to join until the service answers or a miss is known. */
        var requested by mutableStateOf(false)

        /** Set when the prompt is dismissed. */
        var dismissed by mutableStateOf(false)

        /** The open request, until its resolve settles it. */
        internal var requestId: String? = null

        /** Local time after which an unanswered request times out. */
        internal var requestUntil = 0L

        /** Whether the join it starts came from the notice rather than the prompt. */
        internal var fromNotice = false

        /** When it was last entered, for the join cooldown. */
        internal var joinedAt = 0L

        val name: String get() = PlayerNamesRepository.nameOr(leader)

        /** A join is in hand - the button holds its label. */
        val busy: Boolean get() = joining || requested

        /** What the join button says while a join is underway. */
        val status: String? get() = when {
            joining -> "Joining..."
            requested -> "Requested..."
            else -> null
        }
    }
}
