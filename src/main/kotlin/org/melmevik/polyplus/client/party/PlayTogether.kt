/*
 * Runs a party's Play together attempt from start request to arrival. The leader sends a start
 * request and keeps it as a pending Plan; when the server echoes it back with an id, adopt turns
 * it into the live Active. Followers build their Active from the started packet, answer at once,
 * and then probe the destination server or compare their version, loader and mods against the
 * leader's world. The websocket handlers (onStarted, onUpdated, onEnded, onSessionInvite) and the
 * per-tick loop all change the single shared `active`, which is held in Compose state for the UI.
 * tick moves it through the stages and applies the plan, check, join and lifetime timeouts.
 */
package org.melmevik.polyplus.client.party

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.multiplayer.ServerData
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.launcher.SessionRefresh
import org.melmevik.polyplus.client.network.http.responses.LocationKind
import org.melmevik.polyplus.client.network.http.responses.Party
import org.melmevik.polyplus.client.network.http.responses.PartyMember
import org.melmevik.polyplus.client.network.http.responses.PlayDestination
import org.melmevik.polyplus.client.network.http.responses.PlayDestinationKind
import org.melmevik.polyplus.client.network.http.responses.PlayEndReason
import org.melmevik.polyplus.client.network.http.responses.PlayReason
import org.melmevik.polyplus.client.network.http.responses.PlayResponse
import org.melmevik.polyplus.client.network.websocket.ClientboundPacket
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.network.websocket.ServerboundPacket
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Starts and follows Play together attempts for the party.
 */
object PlayTogether {
    internal val LOGGER: Logger = LogManager.getLogger()

    /** Length of the synchronized countdown (ms). */
    const val COUNTDOWN_MS = 5000L

    /**
     * Measured from startsAt. Once the countdown ended this long ago, tick ends or clears the
     * attempt, unless it is CONNECTING, where JOIN_TIMEOUT_MS applies instead.
     */
    private const val LIFETIME_MS = 120_000L

    /**
     * watch fails a CONNECTING attempt when now - connectAt passes this. Each reconnect resets
     * connectAt, so every retry gets a fresh window.
     */
    private const val JOIN_TIMEOUT_MS = 45_000L
    /**
     * followJoin waits this long after a failed login before reconnecting.
     */
    private const val JOIN_RETRY_DELAY_MS = 2_000L
    /**
     * Retries start at 0 and a failure is retried only while retries < 2, so one join gets at most
     * three connection attempts before the login failure text is shown.
     */
    private const val MAX_JOIN_RETRIES = 2
    /**
     * A plan the server hasn't echoed within this time is dropped by tick with an error.
     */
    private const val PLAN_TIMEOUT_MS = 10_000L
    /**
     * A ServerCheck still PENDING after this is closed and dropped, so go can proceed without a
     * verdict.
     */
    private const val CHECK_TIMEOUT_MS = 10_000L
    /**
     * localMods keeps at most this many entries, taken after sorting.
     */
    private const val MAX_MODS = 300
    /**
     * Mod entries longer than this are left out of localMods.
     */
    private const val MAX_MOD_CHARS = 96
    /**
     * Destination names are cut to this many characters.
     */
    private const val MAX_NAME = 64
    /**
     * checkWorld names at most five differing mods and counts the rest as "and N more".
     */
    private const val SHOWN_MODS = 5
    /**
     * The only version for which loader() reports "ornithe" instead of "fabric".
     */
    private const val LEGACY_VERSION = "1.8.9"

    /**
     * The attempt in progress, as the UI shows it.
     */
    class Active(
        /** Server-assigned id. */
        val id: String,
        /** Player who started it. */
        val leader: String,
        val destination: PlayDestination,
        /** Epoch millis the countdown ends at. */
        val startsAt: Long,
        /** We started this attempt. */
        val leading: Boolean,
    ) {
        /**
         * Set from the started or updated packets. Worlds need it to match invites and the
         * presence key "session:<id>".
         */
        var sessionId by mutableStateOf<String?>(null)
        /**
         * Starts at COUNTDOWN. Only tick, go, the handlers and finish move it forward. DONE is the
         * only stage dismiss clears.
         */
        var stage by mutableStateOf(Stage.COUNTDOWN)

        /** What we answered. */
        var response by mutableStateOf<PlayResponse?>(null)

        /** Status line shown once the attempt is done. */
        var message by mutableStateOf<String?>(null)

        /**
         * Why following the leader won't work for us, such as differing mods or Minecraft version.
         */
        var warning by mutableStateOf<String?>(null)

        /** Latest answer from each follower. */
        val responses: SnapshotStateMap<String, Pair<PlayResponse, PlayReason?>> = mutableStateMapOf()

        /** Probe of the destination server, started when the countdown begins. */
        internal var check: ServerCheck? = null
        /** When the check started, to time it out. */
        internal var checkAt = 0L
        /** Session preparation that joining waits for. */
        internal var session: Job? = null
        /** The job hosting our world for the party. */
        internal var hosting: Job? = null

        /** Connection-retry bookkeeping for servers. */
        internal var retry: SessionRefresh.ConnectionAttempt? = null
        /**
         * Earliest time followJoin may reconnect with retry.
         */
        internal var retryAt = 0L
        /**
         * Reconnects used so far, compared against MAX_JOIN_RETRIES.
         */
        internal var retries = 0
        /**
         * Party the attempt began in. tick clears the attempt as soon as the current party is gone
         * or has another id.
         */
        internal var partyId: String? = null
        /**
         * Start of the current connect or wait phase, the base for JOIN_TIMEOUT_MS.
         */
        internal var connectAt = 0L

        /** We declined automatically and offered the player to join instead. */
        internal var offered = false

        /** Invites that arrived before we could use them, by session id. */
        internal val pendingInvites = HashMap<String, Int>()

        /** Players the leader was already warned about. */
        internal val warned = HashSet<String>()

        /**
         * Looked up on every read, so text built later uses a name resolved after the attempt
         * began.
         */
        val leaderName: String get() = PlayerNamesRepository.nameOr(leader)
    }

    /**
     * COUNTDOWN until startsAt; CHECKING while a server probe or session preparation still runs;
     * WAITING for a world invite (followers only); CONNECTING while joining; DONE once answered,
     * failed or ended.
     */
    enum class Stage { COUNTDOWN, CHECKING, WAITING, CONNECTING, DONE }

    /**
     * At most one attempt at a time. A new one closes the old one's server check first. It becomes
     * null on dismiss, on a finish without a message, or when tick drops it.
     */
    var active by mutableStateOf<Active?>(null)
        private set

    /** Our own start request, until the server echoes it back. */
    @Volatile
    private var plan: Plan? = null

    /**
     * World the leader picked, copied from the plan in adopt. go hosts it, and a World attempt
     * without one fails as "No world picked".
     */
    private var worldId: String? = null

    /** Overrides how a server is joined; called with the address and the server name. */
    var joinServer: ((address: String, name: String) -> Unit)? = null

    /**
     * Without this tick never runs, so countdowns, checks and timeouts never advance.
     */
    fun earlyInitialize() {
        eventHandler { _: TickEvent.End -> tick() }.register()
        // The leader's start, members' answers, the end and session invites arrive over the websocket.
        EarlyInitializeEventHandler().register()
    }

    /** Should the leader show and enable Play together right now. */
    fun canStart(): Boolean {
        val party = PartyRepository.party.value ?: return false
        // Only the leader of a party with at least one other member can start. A DONE attempt
        // doesn't block a new one.
        if (!PartyRepository.isLeader(party) || party.members.size < 2) return false
        val current = active
        return current == null || current.stage == Stage.DONE
    }

    /** Destination for a server address, named after the address when no name is given. */
    fun serverDestination(address: String, name: String): PlayDestination =
        PlayDestination(
            kind = PlayDestinationKind.Server,
            address = address.trim(),
            name = name.ifBlank { address }.take(MAX_NAME),
        )

    /**
     * Describes our world with our Minecraft version, loader and mod list, which followers compare
     * in checkWorld.
     */
    fun worldDestination(name: String): PlayDestination =
        PlayDestination(
            kind = PlayDestinationKind.World,
            address = null,
            name = name.take(MAX_NAME),
            mcVersion = PartyScene.mcVersion,
            loader = loader(),
            mods = localMods(),
        )

    private fun loader(): String = if (PartyScene.mcVersion == LEGACY_VERSION) "ornithe" else "fabric"

    /** Our mods as `id@version`, sorted and capped. */
    private fun localMods(): List<String> =
        FabricLoader.getInstance().allMods
            .map { "${it.metadata.id}@${it.metadata.version.friendlyString}" }
            .filter { it.length <= MAX_MOD_CHARS && !it.startsWith("java@") }
            .sorted()
            .take(MAX_MODS)

    /** Ask the server to start an attempt; its reply starts the countdown. */
    fun start(destination: PlayDestination, worldId: String? = null) {
        // Checked again here, so a call while an attempt runs or without leadership does nothing.
        if (!canStart()) return

        // Only a send that fails right away is reported here. A reply that never arrives is caught
        // by PLAN_TIMEOUT_MS in tick.
        val accepted = PolyConnection.sendPacket(ServerboundPacket.StartPlayTogether(destination))
        if (accepted.isFailure) {
            SocialErrors.emit("Couldn't start Play together. You're offline")
            return
        }

        val party = PartyRepository.party.value
        // Versions are compared only for worlds. For servers version is null, so nothing counts as
        // mismatched.
        val version = destination.mcVersion?.takeIf { destination.kind == PlayDestinationKind.World }
        val mismatched =
            if (party != null && version != null)
                versionMismatches(party, version)
            else
                emptyList()

        val mismatch = version?.let { mismatchText(mismatched, it) }
        if (mismatch != null) SocialErrors.emit(mismatch)

        // Waits for the server's echo. The warned set lets onUpdated skip players the leader was
        // already told about.
        plan = Plan(
            destination = destination,
            worldId = worldId,
            at = System.currentTimeMillis(),
            warning = mismatch,
            warned = mismatched.mapTo(HashSet()) { it.player },
        )
    }

    /**
     * Only members whose version is known and differs. Members with no known version are left out.
     */
    fun versionMismatches(party: Party, version: String): List<PartyMember> =
        PartyRepository.others(party).filter { member ->
            PartyScene.versionOf(member)?.let { it != version } == true
        }

    /**
     * Examples for a 1.21 world: A alone on 1.20.1 gives "A is on Minecraft 1.20.1 and can't join
     * your 1.21 world". B and C both on 1.20.1 use "are". B on 1.20.1 with C on 1.19 gives "B
     * (1.20.1) and C (1.19) can't join your Minecraft 1.21 world".
     */
    private fun mismatchText(mismatches: List<PartyMember>, version: String): String? {
        if (mismatches.isEmpty()) return null
        // Every mismatch has a known version, because versionMismatches filters on it, so
        // versions.first() below exists.
        val versions = mismatches.mapNotNull(PartyScene::versionOf).distinct()
        if (mismatches.size == 1 || versions.size == 1) {
            val name =
                joinNames(mismatches.map {
                    PlayerNamesRepository.nameOr(it.player)
                })
            val verb = if (mismatches.size == 1) "is" else "are"

            return "$name $verb on Minecraft ${versions.first()} and can't join your $version world"
        }

        val names =
            joinNames(mismatches.map {
                "${PlayerNamesRepository.nameOr(it.player)} (${PartyScene.versionOf(it)})"
            })

        return "$names can't join your Minecraft $version world"
    }

    /**
     * ["A","B","C"] gives "A, B and C"; ["A"] gives "A"; an empty list gives "".
     */
    private fun joinNames(items: List<String>): String =
        if (items.size <= 1) items.joinToString()
        else "${items.dropLast(1).joinToString(", ")} and ${items.last()}"

    /** Start Play together on the server we're on. */
    fun bringHere() {
        // Without a current server address nothing starts. The address also serves as the
        // displayed name.
        val address = PartyJoin.serverAddress() ?: return

        start(serverDestination(address, address))
    }

    /** Whether a follower who didn't go along can still join the attempt's server. */
    fun canJoinLate(current: Active): Boolean =
        (current.response == PlayResponse.Busy || (current.offered && current.response == PlayResponse.Cancelled))
            && current.stage == Stage.DONE
            && current.destination.kind == PlayDestinationKind.Server
            && current.destination.address != null

    /** Join the party late. */
    fun joinLate() {
        val current = active ?: return
        if (!canJoinLate(current)) return
        val address = current.destination.address ?: return

        // Report that we're joining after all.
        PartyJoin.server(ServerData(current.destination.name, address, ServerData.Type.OTHER)) {
            // These run inside the callback given to PartyJoin.server. The Joining answer and the
            // CONNECTING stage, which lets tick watch and time out the join, happen only when
            // PartyJoin invokes it.
            respond(current, PlayResponse.Joining)
            current.stage = Stage.CONNECTING
            current.connectAt = System.currentTimeMillis()
        }
    }

    /**
     * Join from the notice's button, if the notice still belongs to the current attempt.
     */
    private fun joinFromNotice(current: Active) {
        // Active doesn't override equals, so this is an identity check. A notice from a replaced
        // attempt does nothing.
        if (active != current) return

        // joinLate rechecks canJoinLate, so a notice for an attempt that is no longer joinable
        // does nothing.
        joinLate()

        // A join that couldn't go ahead right away is left pending, so show its dialog.
        if (PartyJoin.pending != null) PartyNotices.showDialogs()
    }

    /** Cancel (leader) or decline (us) the in-flight attempt. */
    fun cancel() {
        val current = active ?: return
        // The leader stops hosting, tells the server, and keeps a DONE status with a message until
        // dismissed.
        if (current.leading) {
            current.hosting?.cancel()
            current.hosting = null
            PolyConnection.sendPacket(ServerboundPacket.CancelPlayTogether(current.id))
            finish(current, "Play together cancelled")
        } else {
            // A follower answers Cancelled and stops the probe. The null message makes finish
            // clear the attempt at once.
            respond(current, PlayResponse.Cancelled)
            current.check?.close()
            current.check = null
            current.message = null
            finish(current, null)
        }
    }

    /** Dismiss a finished attempt's status window. */
    fun dismiss() {
        val current = active ?: return
        // A running attempt is never dismissed here; it has to be cancelled.
        if (current.stage == Stage.DONE) active = null
    }

    /**
     * Leader calls do nothing, so shared paths such as go, watch and failed can call this without
     * checking the role. The answer is stored locally before it is sent.
     */
    private fun respond(current: Active, response: PlayResponse, reason: PlayReason? = null) {
        if (current.leading) return
        current.response = response
        PolyConnection.sendPacket(ServerboundPacket.PlayTogetherResponse(current.id, response, reason))
    }

    internal fun onStarted(packet: ClientboundPacket.PlayTogetherStarted) {
        val party = PartyRepository.party.value ?: return
        // Started packets for any other party are ignored.
        if (party.id != packet.partyId) return

        // Our own start echoed back: adopt the plan if that hasn't happened yet, then attach the
        // session id once the server supplies it.
        if (PartyRepository.isSelf(packet.leader)) {
            if (active?.id != packet.id) adopt(packet.id, party)
            active
                ?.takeIf { it.id == packet.id && packet.sessionId != null }
                ?.sessionId = packet.sessionId
            return
        }

        // Only the party's leader may start an attempt for us.
        if (!PartyRepository.samePlayer(packet.leader, party.leader)) {
            LOGGER.warn("Ignoring Play together {} from {}, who isn't the party leader", packet.id, packet.leader)
            return
        }
        // Returns null only for a server destination without a valid address.
        val destination = safeDestination(packet.destination)
        if (destination == null) {
            LOGGER.warn("Ignoring Play together {} with an invalid destination", packet.id)
            return
        }

        // A missing or unparsable timestamp falls back to a full countdown from now.
        val at = runCatching { Instant.parse(packet.startsAt).toEpochMilli() }
            .getOrDefault(System.currentTimeMillis() + COUNTDOWN_MS)
        val current = Active(packet.id, packet.leader, destination, at, leading = false)
        current.sessionId = packet.sessionId
        current.partyId = party.id
        // The previous attempt's probe is closed before it is replaced.
        active?.check?.close()
        active = current
        val name = destination.name

        // The first case that applies wins: already at the destination answers Joined; not on the
        // menu answers Busy and offers a join; auto-join disabled answers Cancelled with an offer;
        // otherwise Joining.
        if (alreadyThere(current)) {
            respond(current, PlayResponse.Joined)
            current.stage = Stage.DONE
            current.message = "You're already on $name"
            return
        }

        if (PartyPresence.local.location.kind != LocationKind.Menu) {
            respond(current, PlayResponse.Busy)
            current.stage = Stage.DONE
            offerJoin(current)
            return
        }

        // Marked offered, so canJoinLate treats this Cancelled like Busy.
        if (!PolyPlusPartyConfig.partyPlayTogetherJoin) {
            current.offered = true
            respond(current, PlayResponse.Cancelled)
            current.stage = Stage.DONE
            current.message = "${current.leaderName} started Play together on $name"
            offerJoin(current)
            return
        }

        // Servers get a probe and session preparation that run during the countdown. Worlds are
        // compared with ours right away.
        respond(current, PlayResponse.Joining)
        if (destination.kind == PlayDestinationKind.Server) {
            destination.address?.let {
                current.check = ServerCheck(it)
                current.checkAt = System.currentTimeMillis()
                current.session = SessionRefresh.prepareForJoin()
            }
        } else {
            checkWorld(current)
        }
    }

    private fun offerJoin(current: Active) {
        val name = current.destination.name

        // Only server attempts can be joined late. Those get a notice with a Join button; world
        // attempts get a plain notification.
        if (canJoinLate(current)) {
            PartyNotices.send(
                "${current.leaderName} started Play together on $name",
                60_000f,
                "Join",
                { joinFromNotice(current) },
            )
        } else {
            Notifications.info("Gala Client", "${current.leaderName} started Play together on $name. Open Social to join.")
        }
    }

    /**
     * Group 1 is either a bracketed run of 2 to 45 hex digits, colons and dots, or a 1 to 254
     * character host that starts and ends with a letter, digit or underscore, with dots and
     * hyphens allowed between. Group 2 is an optional port of 1 to 5 digits, e.g.
     * "mc.example.org:25565" gives port "25565".
     */
    private val HOST_PORT =
        Regex("^(\\[[0-9A-Fa-f:.]{2,45}]|[A-Za-z0-9_](?:[A-Za-z0-9_.-]{0,252}[A-Za-z0-9_])?)(?::(\\d{1,5}))?$")

    /**
     * Whether an address is a host name or bracketed IPv6 literal, optionally followed by a port
     * from 1 to 65535.
     */
    fun isSafeServerAddress(address: String?): Boolean {
        // The 260-character cap rejects oversized input before the regex runs.
        if (address.isNullOrEmpty() || address.length > 260) return false
        val match = HOST_PORT.matchEntire(address) ?: return false
        // Empty when no port was given. The regex still lets 0 and 65536 to 99999 through, so the
        // range is checked here: "host:0" fails, "host" passes.
        val port = match.groupValues[2]
        return port.isEmpty() || (port.toInt() in 1..65535)
    }

    /**
     * Strips control characters, trims and caps the name. Server destinations also need a valid
     * trimmed address, which becomes the name if the name ends up empty. Other kinds keep all
     * fields besides the name.
     */
    private fun safeDestination(destination: PlayDestination): PlayDestination? {
        val name = destination.name
            .filterNot(Char::isISOControl)
            .trim()
            .take(MAX_NAME)

        return when (destination.kind) {
            PlayDestinationKind.Server -> {
                val address = destination.address?.trim() ?: return null
                if (!isSafeServerAddress(address)) return null
                destination.copy(name = name.ifEmpty { address }, address = address)
            }
            else -> destination.copy(name = name)
        }
    }

    /**
     * Servers match when we are on a server whose presence key equals serverKey(address). Worlds
     * match the presence key "session:<id>" and need the session id to be known.
     */
    private fun alreadyThere(current: Active): Boolean {
        val here = PartyPresence.local.location
        return when (current.destination.kind) {
            PlayDestinationKind.Server -> {
                val address = current.destination.address ?: return false
                here.kind == LocationKind.Server &&
                    here.key == PartyPresence.serverKey(address)
            }
            else ->
                current.sessionId != null && here.key == "session:${current.sessionId}"
        }
    }

    /**
     * A different Minecraft version or loader declines as Incompatible. Differing mods only set a
     * warning and still let us join.
     */
    private fun checkWorld(current: Active) {
        val destination = current.destination
        val mcVersion = destination.mcVersion
        if (mcVersion != null && mcVersion != PartyScene.mcVersion) {
            current.warning =
                "${current.leaderName} is on Minecraft $mcVersion and you're on ${PartyScene.mcVersion}. " +
                    "Switch to $mcVersion to join."
            return incompatible(
                current,
                PlayReason.Version,
                "Can't join ${current.leaderName}'s world",
            )
        }

        // A loader mismatch is reported with the Version reason too.
        if (destination.loader != null && destination.loader != loader()) {
            current.warning =
                "${current.leaderName}'s world runs on the ${destination.loader} loader. " +
                    "Switch to it to join."
            return incompatible(
                current,
                PlayReason.Version,
                "Can't join ${current.leaderName}'s world",
            )
        }

        // Parsed into id to version maps. An entry without '@' maps to itself as both id and
        // version.
        val mine =
            localMods().associate { entry ->
                val id = entry.substringBefore('@')
                id to entry.substringAfter('@')
            }

        val theirs =
            destination.mods.associate { entry ->
                val id = entry.substringBefore('@')
                id to entry.substringAfter('@')
            }

        // A mod differs when we lack it or have another version; our extra mods aren't counted.
        // Theirs {a:1, b:2} against ours {a:1, b:3, c:1} gives {b}.
        val missing = theirs.filter { mine[it.key] != it.value }.keys
        if (missing.isEmpty()) return

        // Uses the name from our loaded mod when there is one, otherwise the raw id.
        val names =
            missing.take(SHOWN_MODS).map { id ->
                FabricLoader.getInstance().getModContainer(id)
                    .map { it.metadata.name }
                    .orElse(id)
            }

        // Seven differing mods give five names followed by " and 2 more".
        val extra =
            if (missing.size > SHOWN_MODS) " and ${missing.size - SHOWN_MODS} more"
            else ""

        current.warning = "Your mods differ: ${names.joinToString(", ")}$extra"
    }

    /**
     * Closes the probe too, so tick won't give a second verdict later.
     */
    private fun incompatible(current: Active, reason: PlayReason, message: String) {
        respond(current, PlayResponse.Incompatible, reason)
        current.check?.close()
        current.check = null
        current.stage = Stage.DONE
        current.message = message
    }

    internal fun onUpdated(packet: ClientboundPacket.PlayTogetherUpdated) {
        // Lets an update about ourselves adopt the pending plan when no attempt with this id
        // exists yet.
        if (active?.id != packet.id && plan != null && PartyRepository.isSelf(packet.player)) {
            val party = PartyRepository.party.value ?: return
            adopt(packet.id, party)
        }
        val current = active
        if (current != null && current.id == packet.id) {
            if (packet.sessionId != null) current.sessionId = packet.sessionId
            // The leader's own entries are not listed among the followers' answers.
            if (!PartyRepository.samePlayer(packet.player, current.leader)) {
                current.responses[packet.player] = packet.response to packet.reason
            }

            // warned.add returns false for players already warned, including those warned at
            // start, so each player is reported once.
            if (current.leading && packet.response == PlayResponse.Incompatible && current.warned.add(packet.player)) {
                SocialErrors.emit(incompatibleText(current, packet.player, packet.reason))
            }
        }
    }

    /**
     * Turns our pending plan into the live attempt once the server has assigned it an id.
     */
    private fun adopt(id: String, party: Party) {
        val pending = plan ?: return
        // Cleared first, so a second echo of the same attempt finds no plan and doesn't adopt
        // again.
        plan = null
        worldId = pending.worldId

        active?.check?.close()
        // The countdown runs from our own request time, not from the server's startsAt.
        val adopted = Active(id, party.leader, pending.destination, pending.at + COUNTDOWN_MS, leading = true)
        adopted.partyId = party.id
        adopted.warning = pending.warning
        adopted.warned.addAll(pending.warned)

        // go also waits on this session job for the leader, holding it in CHECKING until the
        // preparation finishes.
        if (pending.destination.kind == PlayDestinationKind.Server) {
            adopted.session = SessionRefresh.prepareForJoin()
        }
        active = adopted
    }

    /** Heads-up for the leader when a follower can't join. */
    private fun incompatibleText(current: Active, player: String, reason: PlayReason?): String {
        val name = PlayerNamesRepository.nameOr(player)
        // Reasons other than Version use the short reasonText wording.
        if (reason != PlayReason.Version) return "$name can't join: ${reasonText(reason)}"
        val theirs =
            PartyRepository.party.value
                ?.member(player)
                ?.let(PartyScene::versionOf)

        val ours = current.destination.mcVersion
        // Example: a member on 1.20.1 against a 1.21 world gives "they're on Minecraft 1.20.1 and
        // your world is on 1.21". If their version is unknown, the text falls back to naming only
        // our version, or neither.
        return when {
            current.destination.kind != PlayDestinationKind.World -> "$name can't join: their Minecraft version doesn't match the server"
            theirs != null && ours != null && theirs != ours -> "$name can't join: they're on Minecraft $theirs and your world is on $ours"
            ours != null -> "$name can't join: they're on a different Minecraft version than your $ours world"
            else -> "$name can't join: they're on a different Minecraft version"
        }
    }

    /** Short status for a follower who can't join over their Minecraft version, or null. */
    fun versionStatus(player: String, reason: PlayReason?): String? {
        // Null unless the reason is Version and the player's version is known, e.g. "Can't join:
        // on 1.20.1".
        if (reason != PlayReason.Version) return null
        val version = PartyRepository.party.value?.member(player)?.let(PartyScene::versionOf)
        return version?.let { "Can't join: on $it" }
    }

    /**
     * Null and any reason not listed give the generic text.
     */
    fun reasonText(reason: PlayReason?): String =
        when (reason) {
            PlayReason.Version -> "different version"
            PlayReason.Unreachable -> "server unreachable"
            PlayReason.Mods -> "different mods"
            PlayReason.Full -> "server full"
            PlayReason.Kicked -> "kicked"
            else -> "something went wrong"
        }

    internal fun onEnded(id: String, reason: PlayEndReason) {
        val current = active ?: return
        if (current.id != id) return

        // A follower who could still join late loses the attempt outright, along with its Join
        // option.
        if (canJoinLate(current)) { active = null; return }

        // Finished attempts and joins already in progress keep their state.
        if (current.stage == Stage.DONE || current.stage == Stage.CONNECTING) return

        current.check?.close()
        current.check = null

        val message =
            when (reason) {
                PlayEndReason.Cancelled -> "${current.leaderName} cancelled Play together"
                PlayEndReason.LeaderLeft -> "${current.leaderName} left the party"

                // No message, so the attempt is cleared right away.
                PlayEndReason.Replaced -> null

                else -> "Play together ended"
            }

        finish(current, message)
    }

    /**
     * A null message clears the attempt at once, but only if it is still the current one. With a
     * message it stays DONE until dismissed or past its lifetime.
     */
    private fun finish(current: Active, message: String?) {
        current.stage = Stage.DONE
        current.message = message
        if (message == null && active == current) active = null
    }

    /**
     * An invite to the leader's session. Join it now if we're waiting for it, otherwise keep it
     * until we are.
     */
    internal fun onSessionInvite(inviteId: Int, sessionId: String) {
        val current = active ?: return
        // Only followers who answered Joining act on invites.
        if (current.leading || current.response != PlayResponse.Joining) return
        val linked = current.sessionId
        // Once WAITING with a known session, only a matching invite is used. Earlier invites are
        // stored by session id, and tick replays them when WAITING begins.
        if (linked != null && current.stage == Stage.WAITING) {
            if (linked != sessionId) return
            // Cleared so tick won't replay a stored invite after this one is used.
            current.pendingInvites.clear()
            current.stage = Stage.CONNECTING
            current.connectAt = System.currentTimeMillis()
            // Joining runs on the client coroutine scope, so this returns before the join
            // completes.
            PolyPlusClient.SCOPE.launch { playTogetherOnSessionInvite(current, inviteId) }
            return
        }
        current.pendingInvites[sessionId] = inviteId
    }

    fun tick() {
        // A plan still unechoed after PLAN_TIMEOUT_MS is dropped with an error.
        plan?.takeIf { System.currentTimeMillis() - it.at > PLAN_TIMEOUT_MS }
            ?.let {
                plan = null
                SocialErrors.emit("Couldn't start Play together")
            }

        val current = active ?: return

        // Bound to the party it started in, so it can't outlive the party.
        val party = PartyRepository.party.value
        // Leaving or switching party drops the attempt with no message and stops hosting.
        if (party == null || (current.partyId != null && current.partyId != party.id)) {
            current.check?.close()
            current.hosting?.cancel()
            current.hosting = null
            active = null
            return
        }

        val now = System.currentTimeMillis()

        // For example, with startsAt = T, at T + 120001 a WAITING attempt finishes with "Play
        // together ended", while a DONE one is cleared.
        if (now - current.startsAt > LIFETIME_MS && current.stage != Stage.CONNECTING) {
            if (current.stage == Stage.DONE) active = null else finish(current, "Play together ended")

            return
        }

        current.check?.let { check ->
            when (check.poll()) {
                ServerCheck.Result.INCOMPATIBLE -> {
                    val needs = check.serverVersion?.takeIf(String::isNotBlank)

                    current.warning =
                        if (needs != null)
                            "${current.destination.name} needs Minecraft $needs and you're on ${PartyScene.mcVersion}"
                        else
                            "${current.destination.name} needs a different Minecraft version than your ${PartyScene.mcVersion}"
                    incompatible(current, PlayReason.Version, "Can't join ${current.destination.name}")
                }
                // An unreachable server is not treated as incompatible: the probe is just dropped,
                // so go can proceed.
                ServerCheck.Result.UNREACHABLE, ServerCheck.Result.OK -> current.check = null
                // A probe still pending after CHECK_TIMEOUT_MS is abandoned without a verdict.
                ServerCheck.Result.PENDING -> if (now - current.checkAt > CHECK_TIMEOUT_MS) {
                    check.close(); current.check = null
                }
            }
        }

        when (current.stage) {
            // CHECKING calls go again on each tick until the probe and session are done.
            Stage.COUNTDOWN, Stage.CHECKING -> if (now >= current.startsAt) go(current)
            // Replays an invite that arrived before we started WAITING.
            Stage.WAITING -> current.sessionId?.let { session ->
                current.pendingInvites[session]?.let { onSessionInvite(it, session) }
            }
            Stage.CONNECTING -> watch(current, now)
            Stage.DONE -> {}
        }
    }

    private fun go(current: Active) {
        // Waits while a probe is open or session preparation is still active, for the leader as
        // well as followers.
        if (current.check != null || current.session?.isActive == true) {
            current.stage = Stage.CHECKING
            return
        }

        val destination = current.destination
        if (alreadyThere(current)) {
            respond(current, PlayResponse.Joined)
            finish(
                current,
                if (current.leading) "Your party is on its way to ${destination.name}"
                else "You're already on ${destination.name}"
            )
            return
        }

        if (destination.kind == PlayDestinationKind.Server) {
            val address = destination.address ?: return failed(current, "No server address")
            // Already in a world: answer busy instead of leaving it.
            if (PartyJoin.inWorld()) {
                respond(current, PlayResponse.Busy)
                current.stage = Stage.DONE
                return
            }

            current.stage = Stage.CONNECTING
            current.connectAt = System.currentTimeMillis()
            // joinServer, when set, replaces the default PartyJoin.server call.
            val join: (String, String) -> Unit =
                joinServer ?: { host, name -> PartyJoin.server(ServerData(name, host, ServerData.Type.OTHER)) }
            join(address, destination.name)
            return
        }

        // A world follower doesn't connect on its own; it waits for the leader's session invite.
        if (!current.leading) {
            current.stage = Stage.WAITING
            current.connectAt = System.currentTimeMillis()
            return
        }

        val id = worldId ?: return failed(current, "No world picked")
        current.stage = Stage.CONNECTING
        current.connectAt = System.currentTimeMillis()
        // The screen is taken when hosting begins and passed to the hosting job.
        val screen = ClientPlatform.currentScreen()
        // The hosting job can poll this. It stays true only while this attempt is still current,
        // CONNECTING, and its job hasn't been cleared by cancel or tick.
        val hosting = {
            current.hosting != null && active === current && current.stage == Stage.CONNECTING
        }
        current.hosting = PolyPlusClient.SCOPE.launch { playTogetherGo(screen, hosting, id, current) }
    }

    private fun watch(current: Active, now: Long) {
        val here = PartyPresence.local.location
        val arrived =
            when (current.destination.kind) {
                PlayDestinationKind.Server ->
                    current.destination.address
                        ?.let { here.key == PartyPresence.serverKey(it) } == true
                else ->
                    here.kind == LocationKind.HostedWorld ||
                        (current.leading && here.kind == LocationKind.Singleplayer)
            }
        if (arrived) {
            respond(current, PlayResponse.Joined)
            finish(current, null)
            return
        }

        // Only server joins go through login retries.
        if (current.destination.kind == PlayDestinationKind.Server) followJoin(current, now)
        // followJoin may have finished the attempt, so the timeout applies only if it is still
        // CONNECTING.
        if (current.stage == Stage.CONNECTING && now - current.connectAt > JOIN_TIMEOUT_MS)
            failed(current, "Couldn't join ${current.destination.name}")
    }

    private fun followJoin(current: Active, now: Long) {
        val destination = current.destination.name

        // An ended attempt without a login failure fails at once. One with a failure is retried
        // until the retry limit is reached.
        SessionRefresh.takeEndedAttempt()?.let { ended ->
            val failure = ended.failure
            if (failure == null) return failed(current, "Couldn't join $destination")
            if (current.retries >= MAX_JOIN_RETRIES)
                return failed(current, loginFailureText(failure, destination))

            LOGGER.warn("Joining {} failed with {}; retrying", destination, failure)
            current.retry = ended.attempt
            current.retryAt = now + JOIN_RETRY_DELAY_MS
            current.retries++
            return
        }

        val retry = current.retry
        // Reconnects only after the delay and once the session refresh has settled. connectAt is
        // reset, so the new attempt gets its own timeout.
        if (retry != null && now >= current.retryAt && SessionRefresh.refreshSettled()) {
            current.retry = null
            current.connectAt = now
            if (!SessionRefresh.reconnect(retry))
                failed(current, "Couldn't join $destination")
        }
    }

    /**
     * Each login failure kind gets its own advice, naming the destination.
     */
    private fun loginFailureText(failure: SessionRefresh.LoginFailure, destination: String): String =
        when (failure) {
            SessionRefresh.LoginFailure.INVALID_SESSION ->
                "Your Minecraft session expired. Restart the game to join $destination"
            SessionRefresh.LoginFailure.SERVERS_UNAVAILABLE ->
                "Minecraft's login servers aren't responding. Try $destination again in a moment"
        }

    /**
     * Unlike finish, this keeps the attempt shown with its message. The Failed answer is sent only
     * by followers.
     */
    internal fun failed(current: Active, message: String) {
        respond(current, PlayResponse.Failed, PlayReason.Other)
        current.check?.close()
        current.check = null
        current.stage = Stage.DONE
        current.message = message
    }

    /**
     * Holds the leader's request until the server assigns an id. at is the request time, from
     * which both the plan timeout and the countdown are measured.
     */
    private class Plan(
        val destination: PlayDestination,
        val worldId: String?,
        val at: Long,
        val warning: String?,
        val warned: Set<String>,
    )
}
