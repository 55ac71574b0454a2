/*
 * Keeps the client's view of emote playback and duo requests. It tracks per-account solo starts
 * and shared sessions rebuilt from status snapshots and packet handlers, requests keyed by request
 * id, asks we sent that the server hasn't echoed yet, and outcomes queued for announcement. Packet
 * handlers fill the maps, and accessors such as sharedFor and incomingPrompts read them, pruning
 * expired requests on the way. Stopping always goes through stop(): on success, callers mark asks
 * cancelled and record cancelled starts, and forget and cancelDeparted tie a partner leaving to
 * those stops. The request privacy setting carries its own generation, choice and account counters
 * under privacyMonitor, so stale loads and saves are discarded, and every removal of requests is
 * followed by releaseRequestPins.
 */
package org.melmevik.polyplus.client.emotes.duo

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.client.cosmetics.EmoteRevision
import org.melmevik.polyplus.client.emotes.EmoteApi
import org.melmevik.polyplus.client.emotes.EmoteServerClock
import org.melmevik.polyplus.client.network.http.SharedEmoteApi
import org.melmevik.polyplus.client.network.http.responses.EmoteAnchor
import org.melmevik.polyplus.client.network.http.responses.EmoteDefinition
import org.melmevik.polyplus.client.network.http.responses.SharedEmote
import org.melmevik.polyplus.client.network.http.responses.SharedEmotePrivacy
import org.melmevik.polyplus.client.network.http.responses.SharedEmoteResult
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.social.FriendsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Solo emote starts, paired emotes, and duo requests.
 */
object DuoEmoteState {
    private val LOGGER = LogManager.getLogger("polyplus/emotes")

    /**
     * Keyed by Polyplus account id (see accountId). The snapshot and start handlers remove a
     * player's solo entry when they set a shared one, and the reverse.
     */
    private val solo = ConcurrentHashMap<UUID, SoloStart>()
    /**
     * Every participant maps to the same SharedEmote value, so comparing values tells whether two
     * players share a session. forgetSession relies on this to see when no player refers to a
     * session any more.
     */
    private val shared = ConcurrentHashMap<UUID, SharedEmote>()
    /**
     * Keyed by the server's request id. Entries outlive expiresAt by RESOLVE_GRACE_MS before prune
     * removes them.
     */
    private val requests = ConcurrentHashMap<String, Request>()
    /**
     * Outcomes from SharedEmoteResolved, kept after the request itself is gone so followUp can
     * tell an accepted end from other results. Capped at MAX_RESULTS.
     */
    private val results = ConcurrentHashMap<String, SharedEmoteResult>()
    /**
     * One revision per session, removed by forgetSession once no player maps to that session.
     */
    private val sessionRevisions = ConcurrentHashMap<SharedEmote, EmoteRevision>()
    /**
     * Outcomes waiting to be announced; drained by followUp or emptied by dropEndings.
     */
    private val endings = ConcurrentLinkedQueue<Ending>()
    /**
     * Asks in the order they were added. failAsk takes the first element as the oldest when a
     * reply carries no request id.
     */
    private val sentAsks = CopyOnWriteArrayList<SentAsk>()
    /**
     * Emote and partner pairs whose start we stopped recently, consulted by cancelledStart.
     */
    private val cancelledStarts = CancelledStarts()
    /**
     * Local sessions whose partner left. Every successful stop empties it, and cancelDeparted
     * trims it to the current session.
     */
    private val departedSessions = ConcurrentHashMap.newKeySet<SharedEmote>()

    /**
     * When a [stop] for a departed partner failed, the earliest time to try again.
     */
    @Volatile
    private var departRetryAt = 0L

    /**
     * The last privacy setting we've seen, or [SharedEmotePrivacy.Unknown]
     * before we've loaded it.
     */
    @Volatile
    var privacy: SharedEmotePrivacy = SharedEmotePrivacy.Unknown
        private set
    /**
     * Set once a load is in flight or a value is known. A failed load, or a failed save of the
     * latest choice, clears it so ensurePrivacy can start another load.
     */
    @Volatile
    private var privacyRequested = false

    /**
     * Wall-clock time before which ensurePrivacy won't start another load after a failure.
     */
    @Volatile
    private var privacyRetryAt = 0L

    /**
     * Doubles after each failed load, from PRIVACY_RETRY_MIN_MS up to PRIVACY_RETRY_MAX_MS, and is
     * reset on success or account change.
     */
    @Volatile
    private var privacyBackoffMs = PRIVACY_RETRY_MIN_MS

    /**
     * Bumped by every choice, every finished save of the current account and every account change.
     * A load keeps the generation it started under and is discarded if that no longer matches, so
     * an older server value can't overwrite a newer choice.
     */
    @Volatile
    private var privacyGeneration = 0

    /**
     * Serialises savePrivacy, so only one save talks to the server at a time.
     */
    private val privacyLock = Mutex()
    /**
     * Number of the latest choice; a PrivacySave holding a lower number has been superseded.
     */
    private val privacyChoice = AtomicInteger()
    /**
     * Choices not yet done saving. choosePrivacy increments it and savePrivacy's finally block
     * decrements it.
     */
    private val privacySaves = AtomicInteger()
    /**
     * Bumped when the local account changes, so saves chosen under the previous account are
     * dropped.
     */
    private val privacyAccount = AtomicInteger()
    /**
     * Guards privacyOwner, privacyGeneration and the privacy fields that loads and saves update
     * together.
     */
    private val privacyMonitor = Any()
    /**
     * Account whose setting the privacy fields describe. It stays null until syncAccount first
     * sees an account.
     */
    private var privacyOwner: UUID? = null

    /**
     * True while a change to the request setting is waiting on the server.
     */
    val savingPrivacy: Boolean get() = privacySaves.get() > 0

    /**
     * Internal var hook, like the senders below, that other code in the module can replace. The
     * default calls SharedEmoteApi.setPrivacy.
     */
    internal var privacySaver: suspend (SharedEmotePrivacy) -> Result<Unit> =
        { SharedEmoteApi.setPrivacy(it) }

    internal var privacyLoader: suspend () -> Result<SharedEmotePrivacy> =
        { SharedEmoteApi.privacy() }

    /**
     * Null when ClientPlatform.localPlayerUuid throws. syncAccount, noteDepartedStart and the
     * local-session checks in forget then skip their account-dependent work.
     */
    internal var accountProvider: () -> UUID? = {
        runCatching { ClientPlatform.localPlayerUuid() }.getOrNull()
    }

    /**
     * Sends the shared emote stop packet.
     */
    internal var stopSender: () -> Result<Unit> =
        { PolyConnection.sendPacket(ServerboundPacket.SharedEmoteStop) }

    /**
     * Sends the SharedEmoteResponse through PolyConnection by default; respond only updates state
     * on success.
     */
    internal var responseSender: (ServerboundPacket.SharedEmoteResponse) -> Result<Unit> =
        { PolyConnection.sendPacket(it) }

    /**
     * Used by forget to cancel unanswered incoming requests from a player who left.
     */
    internal var cancelSender: (ServerboundPacket.SharedEmoteCancel) -> Result<Unit> =
        { PolyConnection.sendPacket(it) }

    /**
     * Used by request; a failure removes the ask that was added for it.
     */
    internal var requestSender: (ServerboundPacket.SharedEmoteRequest) -> Result<Unit> =
        { PolyConnection.sendPacket(it) }

    /**
     * Error codes that, when a reply carries no request id, give up the
     * oldest ask we've sent.
     */
    private val ASK_ERRORS = setOf(
        "player_offline",
        "shared_emote_pending",
        "rate_limited",
        "not_owned",
        "bad_request",
        "internal_server_error",
    )

    /**
     * Once results holds more than this, handle(SharedEmoteResolved) removes the excess keys.
     */
    private const val MAX_RESULTS = 32
    /**
     * Time an accepted request stays live on EmoteServerClock, counted from its Accepted result,
     * for the start to arrive.
     */
    private const val START_WINDOW_MS = 10_000L
    /**
     * Extra time past expiresAt before prune drops a request. An unaccepted request also keeps
     * counting as live in hasOpenRequests during this time.
     */
    private const val RESOLVE_GRACE_MS = 5_000L
    /**
     * Gap enforced by departRetryAt between failed stops in cancelDeparted.
     */
    private const val DEPART_RETRY_MS = 1_000L
    /**
     * Backoff bounds for privacy loads: failures wait 2 s, 4 s, 8 s, 16 s and 32 s, then 60 s each
     * time.
     */
    private const val PRIVACY_RETRY_MIN_MS = 2_000L
    private const val PRIVACY_RETRY_MAX_MS = 60_000L

    /** Shared session this player currently joined. */
    fun sharedFor(player: UUID): SharedEmote? =
        shared[accountId(player)]

    /** Same lookup by Polyplus account, without rewriting the client's account. */
    internal fun sessionOf(account: UUID): SharedEmote? =
        shared[account]

    /** Solo emote this player currently plays. */
    fun soloFor(player: UUID): SoloStart? =
        solo[accountId(player)]

    /** Where this player's emote plays, if the server told us. */
    fun anchorFor(player: UUID): EmoteAnchor? =
        sharedFor(player)?.anchor ?: soloFor(player)?.anchor

    /** Order index of this player within their shared session, matching the server. */
    fun roleOf(player: UUID): Int? {
        // Looks up the account id's string in the server-ordered list. Returns null when that
        // string is missing from the list.
        val emote = sharedFor(player) ?: return null
        return emote.players.indexOf(accountId(player).toString()).takeIf { it >= 0 }
    }

    /** The other player in their [sharedFor] session. */
    fun partnerOf(player: UUID): UUID? {
        val emote = sharedFor(player) ?: return null
        val self = accountId(player).toString()
        // The first listed id other than our own. An unparsable entry yields null instead of a
        // UUID.
        return emote.players.firstOrNull { it != self }?.let(::parse)
    }

    /** Pending requests asked by another player. */
    fun incomingRequests(): List<Request> =
        pendingRequests().filter { it.incoming }

    /**
     * Pending incoming requests that still need an answer.
     */
    fun incomingPrompts(): List<Request> =
        incomingRequests().filter { !it.accepted }

    /** Pending requests sent by the local player. */
    fun outgoingRequests(): List<Request> =
        pendingRequests().filter { !it.incoming }

    /** Whether any request is still tracked, including entries not yet pruned. */
    fun hasRequests(): Boolean = requests.isNotEmpty()

    /** Whether an outcome is waiting to be announced. */
    fun hasEndings(): Boolean = endings.isNotEmpty()

    /**
     * Every tracked request whose partner hasn't left.
     */
    fun unresolvedRequests(): List<Request> {
        // Skips prune entirely when nothing is tracked.
        if (requests.isEmpty()) return emptyList()
        prune()
        // Unlike pendingRequests, this keeps requests within the grace period past expiry and
        // keeps the map's order.
        return requests.values.filter { !it.departed }
    }

    /** Whether an outgoing or accepted request is still live. */
    fun hasOpenRequests(): Boolean {
        prune()
        val now = EmoteServerClock.now()
        // Outgoing, accepted and accept-sent requests count. An unaccepted one stays live until
        // RESOLVE_GRACE_MS after expiresAt, an accepted one only until expiresAt.
        return requests.values.any { it.open && it.live(now) }
    }

    /**
     * Null once the id has been trimmed by the MAX_RESULTS cap or cleared by reset.
     */
    fun resultOf(requestId: String): SharedEmoteResult? = results[requestId]

    /**
     * What the requests on either side of a snapshot left behind.
     *
     * A request known before the snapshot and gone after it counts as ended
     * unless its recorded outcome is other than accepted. Together with the
     * outcomes already received, that is everything worth announcing.
     */
    fun followUp(known: Map<String, Request>, current: Map<String, Request>): List<Ending> {
        val ended = ArrayList<Ending>()
        // An id missing from current produces an Ending when it has no stored result or an
        // Accepted one. Other results are skipped here because handle(SharedEmoteResolved) already
        // queued them in endings when it removed the request.
        for ((id, request) in known) {
            if (id in current) continue
            val result = results[id]
            if (result != null && result != SharedEmoteResult.Accepted) continue

            ended.add(Ending(request, result))
        }
        // Drains the whole queue, so each queued ending is returned once. Incoming endings whose
        // id is in neither map are dropped, while outgoing ones are always kept.
        while (true) {
            val ending = endings.poll() ?: break
            val id = ending.request.requestId
            if (ending.request.incoming && id !in known && id !in current) continue
            ended.add(ending)
        }
        return ended
    }

    /**
     * Forgets waiting outcomes once the current list has been shown.
     */
    fun dropEndings() {
        endings.clear()
    }

    /** Revision attached to an accepted shared session. */
    fun revisionOf(session: SharedEmote): EmoteRevision? =
        sessionRevisions[session]

    /**
     * Asks [target] to start the shared emote we own.
     *
     * The ask is tracked with our own revision of the emote and dropped again
     * when sending fails.
     */
    fun request(emoteId: Int, target: UUID): Result<Unit> {
        // The ask goes into sentAsks before the packet is sent, so a SharedEmoteRequestSent
        // handled on another thread can already match it. A send failure, or an exception thrown
        // by requestSender, removes the ask again and is returned.
        val requestId = CosmeticSync.nextRequestId()
        val ask = SentAsk(target, emoteId, requestId, ownRevision(emoteId))
        sentAsks.add(ask)
        val outcome = runCatching {
            requestSender(ServerboundPacket.SharedEmoteRequest(emoteId, target.toString(), requestId)).getOrThrow()
        }
        if (outcome.isFailure) sentAsks.remove(ask)
        return outcome
    }

    /** Records an ask answered by a path other than the request command. */
    internal fun noteAsk(target: UUID, emoteId: Int, requestId: Long? = null, revision: EmoteRevision? = null) {
        // Nothing is sent here. The ask only waits to be matched by handle(SharedEmoteRequestSent)
        // or failAsk.
        sentAsks.add(SentAsk(target, emoteId, requestId, revision))
    }

    /**
     * Drops the ask an error reply gives up on, returning it so the sender
     * can be told, and `null` otherwise.
     *
     * A reply carrying the ask's request id abandons that ask. A reply with
     * no id abandons the oldest ask when its code is one of [ASK_ERRORS].
     */
    internal fun failAsk(code: String, message: String, requestId: Long?): FailedAsk? {
        // With an id, only the ask carrying that id matches. Without one, the first ask matches,
        // but only for codes in ASK_ERRORS. Example: with asks A (id 7) and B (id 8), an id-less
        // rate_limited reply takes A, and a reply with id 8 takes B.
        val ask = (if (requestId != null) {
            sentAsks.firstOrNull { it.requestId == requestId }
        } else if (code in ASK_ERRORS) {
            sentAsks.firstOrNull()
        } else {
            null
        }) ?: return null
        // A failed remove means another thread already took the ask. A cancelled ask is dropped
        // without being reported, because we withdrew it ourselves.
        if (!sentAsks.remove(ask) || ask.cancelled) return null
        return FailedAsk(ask.target, ask.emoteId, code, message)
    }

    /** True when we've sent an ask that hasn't been cancelled. */
    fun hasSentAsks(): Boolean = sentAsks.any { !it.cancelled }

    /**
     * Withdraws every ask we've sent.
     *
     * The asks are only marked cancelled once the stop was sent, so a failed
     * send keeps them tracked for another try.
     */
    fun cancelSentAsks(): Boolean {
        // Only uncancelled asks are considered; already cancelled ones don't trigger another stop.
        val open = sentAsks.filter { !it.cancelled }
        if (open.isEmpty()) return false

        val outcome = stop()
        if (outcome.isSuccess) {
            open.forEach { it.cancelled = true }
        }
        outcome.exceptionOrNull()?.let {
            LOGGER.warn("Couldn't cancel the duo emote request", it)
        }
        // Returns true whenever something was open, even if the stop failed and was only logged.
        return true
    }

    /** Stops open asks, requests and the local session; `null` when nothing was open. */
    fun stopShared(local: UUID?): Result<Unit>? {
        // Something is open when an uncancelled ask exists, the local player is in a session, or a
        // request is outgoing, accepted or accept-sent. Unanswered incoming requests alone don't
        // count.
        val asks = sentAsks.filter { !it.cancelled }
        val open = asks.isNotEmpty()
            || (local != null && sharedFor(local) != null)
            || requests.values.any { it.open }
        if (!open) return null

        val outcome = stop()
        if (outcome.isSuccess) {
            asks.forEach { it.cancelled = true }
            // An accepted or accept-sent request may still be followed by a start from the server.
            // Recording it lets cancelledStart recognise that start.
            val now = System.currentTimeMillis()
            requests.values.forEach { request ->
                if (request.accepted || request.acceptSent) {
                    cancelledStarts.add(request.emoteId, request.partner, now)
                }
            }
            // After a successful stop every request goes, incoming ones included, and their
            // catalog pins are released.
            requests.clear()
            releaseRequestPins()
        }
        return outcome
    }

    /**
     * Stops any open duo before the local player plays an emote.
     *
     * Returns the session that was stopped, if the stop was sent.
     */
    fun stopForLocalPlay(local: UUID?): SharedEmote? {
        // Returns null when nothing was open or the stop failed; a failure is logged.
        val session = local?.let(::sharedFor)
        val outcome = stopShared(local) ?: return null
        outcome.exceptionOrNull()?.let { LOGGER.warn("Couldn't stop the duo emote", it) }
        return session.takeIf { outcome.isSuccess }
    }

    /**
     * Whether a start arriving now belongs to a request we recently stopped.
     */
    internal fun cancelledStart(emoteId: Int, partner: UUID?): Boolean =
        cancelledStarts.matches(emoteId, partner, System.currentTimeMillis())

    /**
     * Drops the asks we've sent without waiting on them any more.
     */
    internal fun forgetUnanswered() {
        // Cancelled or not, every ask goes. A later SharedEmoteRequestSent then finds no ask and
        // is tracked as a fresh outgoing request.
        sentAsks.clear()
    }

    /** Answers an incoming request: true accepts, false declines. */
    fun respond(requestId: String, accept: Boolean): Result<Unit> =
        responseSender(ServerboundPacket.SharedEmoteResponse(requestId, accept)).onSuccess {
            // State only changes after the send succeeds. An accept marks the request acceptSent,
            // which makes it open, and a decline removes it and frees its pin. A failed send
            // leaves the request as it was.
            if (accept) {
                requests.computeIfPresent(requestId) { _, request -> request.copy(acceptSent = true) }
            } else {
                requests.remove(requestId)
                releaseRequestPins()
            }
        }

    /**
     * Starts an accepted request, sending where our character stands.
     */
    fun start(requestId: String, anchor: EmoteAnchor): Result<Unit> =
        EmoteApi.requestSharedStart(requestId, anchor)

    /**
     * Leaves the duo we're in.
     */
    fun stop(): Result<Unit> =
        stopSender().onSuccess {
            // Departed markers only matter while a stop is still owed, so a successful stop
            // empties them.
            departedSessions.clear()
        }

    /** Starts a solo emote with its anchor. */
    fun playSolo(emoteId: Int, anchor: EmoteAnchor?): Result<Unit> =
        EmoteApi.requestPlay(emoteId, anchor)

    /** Loads the request setting the first time we need it. */
    fun ensurePrivacy() {
        // The account check runs first, so a switched account resets the privacy state before the
        // decision. A load starts only when none was requested and any backoff has passed.
        syncAccount()
        if (!privacyRequested && System.currentTimeMillis() >= privacyRetryAt) refreshPrivacy()
    }

    /** Fetches the request setting from the server. */
    fun refreshPrivacy() {
        val generation = beginRefresh()
        // The generation is captured before launching on PolyPlusClient.SCOPE, so a choice made
        // during the load voids its result.
        PolyPlusClient.SCOPE.launch { loadPrivacy(generation) }
    }

    /**
     * Marks a refresh as requested and returns the generation it belongs to.
     */
    internal fun beginRefresh(): Int {
        // Setting the flag and reading the generation under one lock keeps a concurrent choice or
        // account change from falling between the two steps.
        val generation = synchronized(privacyMonitor) {
            privacyRequested = true
            privacyGeneration
        }
        return generation
    }

    /**
     * Loads a request setting started by [beginRefresh].
     *
     * The result is dropped when a newer choice or account change happened
     * meanwhile; failures are retried with a growing backoff.
     */
    internal suspend fun loadPrivacy(generation: Int) {
        // The loader runs outside privacyMonitor; only applying its result is locked.
        val result = privacyLoader()
        synchronized(privacyMonitor) {
            // Another choice, save or account change moved the generation on. The result is
            // discarded and privacyRequested stays as those steps left it.
            if (generation != privacyGeneration) return

            result.onSuccess {
                privacy = it
                privacyBackoffMs = PRIVACY_RETRY_MIN_MS
            }.onFailure {
                // Logs only the first failure of a run, since the backoff returns to the minimum
                // after a success or an account change.
                if (privacyBackoffMs == PRIVACY_RETRY_MIN_MS) {
                    LOGGER.warn("Couldn't load the duo emote request setting", it)
                }
                // Example: three failures in a row wait 2 s, 4 s and 8 s, and leave the backoff at
                // 16 s.
                privacyRetryAt = System.currentTimeMillis() + privacyBackoffMs
                privacyBackoffMs = (privacyBackoffMs * 2).coerceAtMost(PRIVACY_RETRY_MAX_MS)
                privacyRequested = false
            }
        }
    }

    /** Chooses a request setting to be saved by [savePrivacy]. */
    fun choosePrivacy(value: SharedEmotePrivacy): PrivacySave {
        // Creates a new choice number and records the current account number. Bumping the
        // generation voids any load in flight. The saves counter keeps savingPrivacy true until
        // savePrivacy finishes, so each PrivacySave needs to reach savePrivacy for the counter to
        // fall again.
        syncAccount()
        return synchronized(privacyMonitor) {
            PrivacySave(value, privacyChoice.incrementAndGet(), privacyAccount.get())
                .also { privacyGeneration++; privacySaves.incrementAndGet() }
        }
    }

    /**
     * Saves a chosen request setting.
     *
     * Returns `null` when a newer choice or another account superseded it.
     * The state monitor is not held during the network call.
     */
    suspend fun savePrivacy(save: PrivacySave): Result<Unit>? =
        try {
            privacyLock.withLock {
                // A choice overtaken while waiting on privacyLock returns null without contacting
                // the server.
                if (save.choice != privacyChoice.get()) return@withLock null
                if (save.account != privacyAccount.get()) return@withLock null

                // The network call runs outside privacyMonitor, so loads and new choices aren't
                // blocked meanwhile.
                val result = privacySaver(save.value)
                synchronized(privacyMonitor) {
                    if (save.account != privacyAccount.get()) return@withLock null

                    // Bumped even on failure, so a load that started during the save can't apply
                    // its older value.
                    privacyGeneration++
                    if (result.isSuccess) {
                        privacy = save.value
                        privacyRequested = true
                    }
                    if (save.choice != privacyChoice.get()) return@withLock null
                    // A failure of the latest choice allows loading again, so ensurePrivacy can
                    // fetch the server's value.
                    if (result.isFailure) privacyRequested = false
                    result
                }
            }
        } finally {
            // Runs on every exit, including the null returns and exceptions, and pairs with the
            // increment in choosePrivacy.
            privacySaves.decrementAndGet()
        }

    private fun syncAccount() {
        // Without an account nothing changes. The first account seen is adopted as is, and only a
        // switch between two known accounts forgets the privacy state.
        val account = accountProvider() ?: return

        synchronized(privacyMonitor) {
            val previous = privacyOwner
            if (account == previous) return@synchronized
            privacyOwner = account
            if (previous != null) forgetPrivacy()
        }
    }

    private fun forgetPrivacy() {
        // Called with privacyMonitor held. Bumping the account, choice and generation counters
        // voids every pending save and load of the previous account.
        privacyAccount.incrementAndGet()
        privacyChoice.incrementAndGet()
        privacyGeneration++
        privacy = SharedEmotePrivacy.Unknown
        privacyRequested = false
        privacyRetryAt = 0L
        privacyBackoffMs = PRIVACY_RETRY_MIN_MS
    }

    /** Chooses and saves a request setting. */
    suspend fun updatePrivacy(value: SharedEmotePrivacy): Result<Unit>? =
        savePrivacy(choosePrivacy(value))

    /**
     * Applies the emote state from a `status` snapshot.
     */
    internal fun applySnapshot(
        players: Collection<String>,
        activeEmotes: Map<String, Int>,
        starts: Map<String, Long>,
        anchors: Map<String, EmoteAnchor>,
        sessions: Map<String, SharedEmote>,
        definitionFor: (Collection<String>, Int) -> EmoteDefinition? = { _, _ -> null },
    ) {
        (players + activeEmotes.keys + sessions.keys).forEach { playerId ->
            val player = parse(playerId) ?: return@forEach
            // A player listed in sessions takes that shared entry and loses any solo one.
            // Otherwise a stale shared entry is removed, and activeEmotes decides between a fresh
            // solo start and none.
            sessions[playerId]?.let { emote ->
                shared[player] = emote
                solo.remove(player)
                return@forEach
            }
            // forgetSession keeps the revision while another player still maps to that session.
            shared.remove(player)?.let(::forgetSession)
            val emoteId = activeEmotes[playerId] ?: run {
                solo.remove(player)
                return@forEach
            }
            solo[player] = SoloStart(emoteId, starts[playerId], anchors[playerId])
        }
        // A second pass sets every listed participant, including ones missing from the key sets,
        // and ends any different session they were in. distinct handles a session reached through
        // several keys only once.
        sessions.values.distinct().forEach { session ->
            val participants = session.players.mapNotNull(::parse)
            participants.forEach { player ->
                shared[player]?.takeIf { it != session }?.let(::endSession)
                solo.remove(player)
                shared[player] = session
            }
            // A revision is stored only when the definition's id matches the session's emote;
            // otherwise any earlier revision is left as is.
            definitionFor(session.players, session.emoteId)
                ?.takeIf { it.id == session.emoteId }
                ?.let { sessionRevisions[session] = EmoteRevision(it.id, it.hash) }
        }
    }

    /** Another player started a solo emote. */
    internal fun handleSoloStart(packet: ClientboundPacket.PlayerEmoteStarted) {
        val player = parse(packet.player) ?: return
        val joinedSession = shared[player]
        // A start that repeats the player's shared emote with the same start time is ignored. A
        // missing start time, another emote or another time ends the shared session for all its
        // participants, and a solo start replaces it.
        if (
            joinedSession?.emoteId == packet.emoteId &&
            packet.startTime?.let { joinedSession.startTime == it } == true
        ) return

        joinedSession?.let(::endSession)
        solo[player] = SoloStart(packet.emoteId, packet.startTime, packet.anchor)
    }

    /** Removes this player's solo start when it plays [emoteId]. */
    internal fun dropSolo(player: UUID, emoteId: Int) {
        // Returning null from computeIfPresent removes the entry, so only a start of this emote is
        // dropped; a different one stays.
        solo.computeIfPresent(player) { _, start -> start.takeIf { it.emoteId != emoteId } }
    }

    /** Another player stopped their solo emote. */
    internal fun handleSoloStop(player: String) {
        val id = parse(player) ?: return
        solo.remove(id)
        // Also ends the player's shared session, for every participant in it.
        shared[id]?.let(::endSession)
    }

    /** Stores an incoming request unless it is declined automatically. */
    internal fun handle(packet: ClientboundPacket.SharedEmoteRequested) {
        val from = parse(packet.from) ?: return
        cancelledStarts.forget(from)
        prune()
        // Loading is asynchronous, so privacy may still be Unknown right after this call. Unknown
        // then acts like Friends and Everyone and declines only blocked players.
        ensurePrivacy()
        if (shouldAutoDecline(from)) {
            // The decline's send result is ignored, and nothing is stored either way.
            respond(packet.requestId, false)
            return
        }

        // Pins the announced definition under a RequestPin for this id; releaseRequestPins frees
        // it once the id leaves requests.
        val revision = CosmeticCatalog.pinEmote(
            RequestPin(packet.requestId),
            packet.emoteId,
            packet.emote,
        )
        requests[packet.requestId] = Request(
            requestId = packet.requestId,
            partner = from,
            emoteId = packet.emoteId,
            expiresAt = packet.expiresAt,
            incoming = true,
            revision = revision,
        )
    }

    /** The server delivered our request to the target. */
    internal fun handle(packet: ClientboundPacket.SharedEmoteRequestSent) {
        val target = parse(packet.target) ?: return
        cancelledStarts.forget(target)
        prune()
        // The first ask with this target and emote is the match. If another thread already removed
        // it, or it was cancelled, the request isn't tracked.
        val ask = sentAsks.firstOrNull { it.target == target && it.emoteId == packet.emoteId }
        if (ask != null && (!sentAsks.remove(ask) || ask.cancelled)) return
        val departed = ask?.departed == true

        // A server-announced definition wins only when its id matches. Otherwise the ask's
        // recorded revision is used, then our current catalog definition.
        val announced = packet.emote?.takeIf { it.id == packet.emoteId }
        val revision = when {
            announced != null -> CosmeticCatalog.pinEmote(
                RequestPin(packet.requestId),
                packet.emoteId,
                announced,
            )
            ask != null -> ask.revision ?: ownRevision(packet.emoteId)
            else -> ownRevision(packet.emoteId)
        }
        requests[packet.requestId] = Request(
            requestId = packet.requestId,
            partner = target,
            emoteId = packet.emoteId,
            expiresAt = packet.expiresAt,
            incoming = false,
            revision = revision,
            departed = departed,
        )
        // The target left before this reply arrived, so the request is stored as departed and
        // cancelDeparted tries to stop it.
        if (departed) cancelDeparted()
    }

    /** Stores the final outcome and removes the resolved request. */
    internal fun handle(packet: ClientboundPacket.SharedEmoteResolved) {
        results[packet.requestId] = packet.result
        if (packet.result == SharedEmoteResult.Accepted) {
            // Accepted sets a fresh START_WINDOW_MS window on the server clock. Example:
            // acceptance at server time 100_000 gives expiresAt 110_000; live then fails from
            // 110_000 on, and prune removes the request at 115_000.
            val expiresAt = EmoteServerClock.now() + START_WINDOW_MS
            requests.computeIfPresent(packet.requestId) { _, request ->
                request.copy(expiresAt = expiresAt, accepted = true)
            }
        } else {
            requests.remove(packet.requestId)?.let {
                // A departed request was already announced as Cancelled when its partner left, so
                // it gets no second ending.
                if (!it.departed) endings.add(Ending(it, packet.result))
            }
            releaseRequestPins()
        }
        if (results.size > MAX_RESULTS) {
            // Excess keys are taken in the map's iteration order. Example: 35 results remove 3
            // keys and leave 32.
            results.keys.take(results.size - MAX_RESULTS).forEach(results::remove)
        }
    }

    /** A shared emote started and covers both players. */
    internal fun handle(packet: ClientboundPacket.SharedEmoteStart, skip: UUID? = null) {
        val session = packet.toSharedEmote()
        val players = session.players.mapNotNull(::parse)
        // This has to run before the requests with these partners are cleared below, because it
        // looks for their departed requests.
        noteDepartedStart(session, players)
        players.forEach { player ->
            if (player != skip) {
                // The skipped player's entries are left untouched in both loops.
                shared[player]?.takeIf { it != session }?.let(::endSession)
            }
        }
        val revision = packet.emote
            ?.takeIf { it.id == packet.emoteId }
            ?.let { EmoteRevision(it.id, it.hash) }
            // Without a matching definition, use the revision of the accepted
            // request behind this start.
            ?: requests.values.firstOrNull {
                it.accepted && it.emoteId == packet.emoteId && players.any(it.partner::equals)
            }?.revision
        // Without a matching definition or accepted request, the session gets no revision.
        revision?.let { sessionRevisions[session] = it }
        players.forEach { player -> if (player != skip) {
            solo.remove(player)
            shared[player] = session
        } }
        // Requests with these partners, and their pins, are cleared only when the local player is
        // in the session.
        if (accountProvider()?.let { it in players } == true) {
            requests.values.removeIf { it.partner in players }
            releaseRequestPins()
        }
    }

    // Marks a session the local player joined with a partner whose request
    // already departed.
    internal fun noteDepartedStart(session: SharedEmote, players: List<UUID>) {
        // Does nothing when the local account is unknown or isn't one of the players.
        val local = accountProvider() ?: return
        if (local !in players) return

        if (requests.values.any { it.departed && it.partner in players }) {
            departedSessions.add(session)
        }
    }

    /** A shared emote was stopped. */
    internal fun handle(packet: ClientboundPacket.SharedEmoteStop) {
        packet.players.forEach { playerId ->
            val player = parse(playerId) ?: return@forEach
            // A session ends only when its list holds every stopped player, so a stop naming other
            // players leaves an unrelated session alone.
            shared[player]?.takeIf { it.players.containsAll(packet.players) }?.let(::endSession)
        }
    }

    /** Removes every emote state that depends on a disconnected player. */
    internal fun forget(player: UUID) {
        solo.remove(player)
        val local = accountProvider()
        // The local account's own entry is never removed here. When the leaver was in the local
        // player's session, that session is marked departed instead, so cancelDeparted stops it.
        if (player != local) {
            shared.remove(player)?.let { session ->
                if (local != null && shared[local] == session) departedSessions.add(session)
                forgetSession(session)
            }
        }
        prune()

        // Unanswered incoming requests from the leaver are cancelled with the server and announced
        // as Cancelled. Open ones are marked departed and announced here, which is why their later
        // resolution adds no ending.
        val gone = requests.values.filter { it.partner == player && !it.departed }
        gone.filter { !it.open }.forEach { request ->
            cancelSender(ServerboundPacket.SharedEmoteCancel(request.requestId)).exceptionOrNull()?.let {
                LOGGER.warn("Couldn't cancel the duo emote request from a player who left", it)
            }
            dropCancelled(request.requestId)
        }
        gone.filter { it.open }.forEach { request ->
            requests.computeIfPresent(request.requestId) { _, current ->
                current.copy(departed = true)
            }
            endings.add(Ending(request, SharedEmoteResult.Cancelled))
        }
        // Uncancelled asks to the leaver are marked so cancelDeparted can weigh them.
        sentAsks.filter { it.target == player && !it.cancelled }.forEach { it.departed = true }
        releaseRequestPins()
        cancelDeparted()
    }

    /**
     * Stops whatever a departed partner left open, retrying failed stops
     * after [DEPART_RETRY_MS].
     */
    internal fun cancelDeparted(now: Long = System.currentTimeMillis()) {
        // Early exit when no request, departed session or ask is tracked.
        if (requests.isEmpty() && departedSessions.isEmpty() && sentAsks.isEmpty()) return

        prune()
        val session = accountProvider()?.let(::sessionOf)
        // Markers for any session other than the current one are dropped.
        departedSessions.retainAll { it == session }
        val partnerLeft = session != null && session in departedSessions
        // Without a departed session, a stop is sent only when something departed and nothing else
        // is open: no session, every request departed, and every uncancelled ask departed.
        if (!partnerLeft) {
            val departed = requests.values.any { it.departed } || sentAsks.any { it.departed && !it.cancelled }
            if (!departed || !onlyDepartedOpen(session)) return
        }
        // After a failure, calls within DEPART_RETRY_MS return early. Example: a failure at 5_000
        // sets the gate to 6_000, so a call at 5_500 returns and one at 6_000 tries again.
        if (now < departRetryAt) return

        val asks = sentAsks.filter { !it.cancelled }
        val outcome = stop()
        if (outcome.isSuccess) {
            departRetryAt = 0L
            asks.forEach { it.cancelled = true }
            val cancelledAt = System.currentTimeMillis()
            // Departed requests are removed without an ending, since forget already announced
            // them. All other requests are announced as Cancelled.
            requests.values.forEach { request ->
                if (request.accepted || request.acceptSent) {
                    cancelledStarts.add(request.emoteId, request.partner, cancelledAt)
                }
                if (request.departed) {
                    requests.remove(request.requestId)
                } else {
                    dropCancelled(request.requestId)
                }
            }
            releaseRequestPins()
        }
        outcome.exceptionOrNull()?.let {
            // Logs only the first failure of a run, because departRetryAt stays nonzero until a
            // stop succeeds.
            if (departRetryAt == 0L) {
                LOGGER.warn("Couldn't cancel the duo emote with a player who left", it)
            }
            departRetryAt = now + DEPART_RETRY_MS
        }
    }

    /**
     * True when no session is running and everything still open concerns a
     * departed partner.
     */
    private fun onlyDepartedOpen(session: SharedEmote?): Boolean {
        // A running session counts as open, so no stop is sent for departed requests while it
        // lasts.
        if (session != null) return false
        return requests.values.all { it.departed } &&
            sentAsks.none { !it.cancelled && !it.departed }
    }

    private fun dropCancelled(requestId: String) {
        // Requests that are already gone get no ending.
        val request = requests.remove(requestId) ?: return
        endings.add(Ending(request, SharedEmoteResult.Cancelled))
    }

    /**
     * Ends any duo still open when leaving the server, then drops all
     * server-scoped state.
     *
     * The stop is skipped when nothing is open.
     */
    internal fun leaveServer() {
        // Unlike stopShared, unanswered incoming requests also count as open here. The state is
        // reset whether or not the stop succeeded.
        prune()
        val local = accountProvider()
        val open = requests.isNotEmpty()
            || sentAsks.any { !it.cancelled }
            || (local != null && shared.containsKey(local))
        if (open) stop().exceptionOrNull()?.let {
            LOGGER.warn("Couldn't cancel duo emotes when leaving the server", it)
        }
        reset()
    }

    /** Drops all server-scoped state. */
    internal fun reset() {
        // syncAccount runs after clearing, so an account switch also forgets privacy. The retry
        // fields reset even for the same account, while the known privacy value and the counters
        // are kept.
        solo.clear()
        shared.clear()
        sessionRevisions.clear()
        requests.clear()
        releaseRequestPins()
        results.clear()
        endings.clear()
        sentAsks.clear()
        cancelledStarts.clear()
        departedSessions.clear()
        departRetryAt = 0L
        syncAccount()
        synchronized(privacyMonitor) {
            privacyRequested = false
            privacyRetryAt = 0L
            privacyBackoffMs = PRIVACY_RETRY_MIN_MS
        }
    }

    private fun endSession(session: SharedEmote) {
        // remove(key, value) only removes entries still pointing at this session, so a participant
        // who already joined another session is untouched.
        session.players.mapNotNull(::parse).forEach { shared.remove(it, session) }
        forgetSession(session)
    }

    private fun forgetSession(session: SharedEmote) {
        // The revision is kept while any player still maps to the session.
        if (shared.values.contains(session)) return
        sessionRevisions.remove(session)
    }

    /**
     * Null when the catalog holds no definition with this id.
     */
    private fun ownRevision(emoteId: Int): EmoteRevision? =
        CosmeticCatalog.allEmoteDefinitions()
            .firstOrNull { it.id == emoteId }
            ?.let { EmoteRevision.of(it) }

    private fun pendingRequests(): List<Request> {
        // Excludes departed and expired requests and sorts them by expiry, soonest first.
        if (requests.isEmpty()) return emptyList()
        prune()
        val now = EmoteServerClock.now()
        return requests.values
            .filter { !it.departed && !it.isExpired(now) }
            .sortedBy { it.expiresAt }
    }

    // Requests not yet accepted stay live for a grace period past their expiry.
    private fun Request.live(now: Long): Boolean =
        !isExpired(if (accepted) now else now - RESOLVE_GRACE_MS)

    private fun prune() {
        val now = EmoteServerClock.now()
        // Pins are released only when something was actually removed.
        if (requests.values.removeIf { it.isExpired(now - RESOLVE_GRACE_MS) }) releaseRequestPins()
    }

    private fun releaseRequestPins() {
        // Only RequestPin owners whose id has left requests are released; other owners are never
        // touched here.
        CosmeticCatalog.releaseEmotePins { owner ->
            owner is RequestPin && owner.requestId !in requests.keys
        }
    }

    private fun shouldAutoDecline(from: UUID): Boolean =
        when (privacy) {
            SharedEmotePrivacy.Nobody -> true
            SharedEmotePrivacy.Friends,
            SharedEmotePrivacy.Everyone,
            SharedEmotePrivacy.Unknown -> isBlocked(from)
        }

    private fun isBlocked(player: UUID): Boolean =
        FriendsRepository.blocked.value.any { parse(it.player) == player }

    private fun parse(uuid: String): UUID? =
        runCatching { UUID.fromString(uuid) }.getOrNull()

    private fun accountId(uuid: UUID): UUID {
        // When the given id equals the one read from
        // class_310.method_1551().field_1724.method_5667(), the Polyplus account from
        // ClientPlatform is used instead. Any other id is returned unchanged.
        val localWorldId = class_310.method_1551().field_1724?.method_5667()
        return if (uuid == localWorldId) ClientPlatform.localPlayerUuid() else uuid
    }

    /** One ask we've sent. */
    private class SentAsk(
        val target: UUID,
        val emoteId: Int,
        val requestId: Long?,
        /** Revision of our own emote definition when the ask was sent. */
        val revision: EmoteRevision? = null,
    ) {
        /**
         * Set once a stop covering this ask succeeded; failAsk and the RequestSent handler then
         * ignore the ask.
         */
        @Volatile var cancelled = false

        /** The target left before the ask was answered. */
        @Volatile var departed = false
    }

    /** An ask the server reported as failed. */
    class FailedAsk(val target: UUID, val emoteId: Int, val code: String, val message: String)

    /** A request-setting choice waiting to be saved. */
    class PrivacySave(val value: SharedEmotePrivacy, internal val choice: Int, internal val account: Int)

    /** A tracked duo emote request. */
    data class Request(
        val requestId: String,
        val partner: UUID,
        val emoteId: Int,
        val expiresAt: Long,
        val incoming: Boolean,
        val accepted: Boolean = false,
        val revision: EmoteRevision? = null,
        /**
         * Our accept for this incoming request was sent.
         */
        val acceptSent: Boolean = false,
        /**
         * The partner left before the request was settled.
         */
        val departed: Boolean = false,
    ) {
        /**
         * Whether this request is ours, or an incoming one we accepted.
         */
        val open: Boolean get() = !incoming || accepted || acceptSent

        /**
         * An expiry equal to now already counts as expired.
         */
        fun isExpired(now: Long = EmoteServerClock.now()): Boolean = expiresAt <= now
    }

    /** Catalog owner for one pending or connected shared-emote request. */
    private data class RequestPin(val requestId: String)

    /** State for a solo emote, including when it started. */
    data class SoloStart(
        val emoteId: Int,
        val startTime: Long?,
        val anchor: EmoteAnchor?,
    )

    /**
     * A null result means the request ended without a recorded outcome, as followUp produces for
     * requests gone from a snapshot.
     */
    class Ending(val request: Request, val result: SharedEmoteResult?)
}
