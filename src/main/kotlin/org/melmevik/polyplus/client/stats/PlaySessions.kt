package org.melmevik.polyplus.client.stats

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1132
import net.minecraft.class_310
import net.minecraft.class_5218
import net.minecraft.class_642
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.ShutdownEvent
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.social.PlayerNamesRepository
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.client.utils.ClientPlatform
import kotlinx.serialization.Serializable

/**
 * Records how long you play every place you've joined: integrated-server worlds are grouped by
 * their save folder, and multiplayer servers by their address. Time only counts while the game
 * isn't paused.
 *
 * Counted time is stored per player so switching accounts keeps the stats apart (logging out is detected
 * from the player instance disappearing). Sessions that never reach [MIN_SESSION_MILLIS] are never saved.
 */
object PlaySessions {
    /** Key prefix for integrated-server worlds, followed by the save folder name. */
    const val WORLD_PREFIX = "world:"

    /** Key prefix for multiplayer servers, followed by the lowercased address. */
    const val SERVER_PREFIX = "server:"

    private val LOGGER = LogManager.getLogger("PolyPlus/Stats")

    /** Play time a session needs before any of it is saved. */
    private const val MIN_SESSION_MILLIS = 10_000L

    /** How often counted time is flushed to disk while playing — a crash loses at most this much. */
    private const val SAVE_EVERY_MILLIS = 30_000L

    /** Longer than this between two ticks means a stall (alt-tab, crash dialog) — that time isn't play. */
    private const val LONGEST_TICK_MILLIS = 5_000L

    private const val NANOS_PER_MILLI = 1_000_000L

    /** Days kept in [PlayLog.days]. */
    private const val KEPT_DAYS = 14L

    /** Shown on a friend's hosted world until a name is known for its host. */
    private const val FRIEND_WORLD = "Friend's world"

    private val lock = Any()
    private var state: State? = null
    private var session: Session? = null

    /**
     * The friend world place last built, with the joined session id it was built for; it is served
     * until the session changes. A place whose host name was unknown keeps the host in
     * [Place.unresolvedHost], so the name is looked up again until one turns up.
     */
    private var hosted: Pair<String?, Place>? = null

    /** Under the game directory. */
    private val file: File by lazy { File(FabricLoader.getInstance().gameDir.toFile(), "polyplus/play_sessions.json") }

    fun initialize() {
        eventHandler { _: TickEvent.End -> tick() }.register()
        eventHandler { _: ShutdownEvent -> stop() }.register()
    }

    /** The play log recorded as [player]; a fresh empty one if they've never logged any playtime. */
    fun log(player: UUID): PlayLog = synchronized(lock) { loaded().players[player.toString()] ?: PlayLog() }

    /**
     * Millis played in the place joined right now, including the session's own unflushed time.
     * Null when no place counts.
     */
    fun currentPlaceMillis(): Long? = session?.let { it.baseMillis + it.elapsed }

    private fun tick() {
        val mc = class_310.method_1551()
        val place = currentPlace(mc)
        // Logged out (the player instance is gone), or switched straight from one place to another —
        // close out the old one before the new one is considered.
        val open = session
        // Compared by key, so a changed display name alone keeps the session open; the new name is
        // adopted below.
        if (open != null && open.place.key != place?.key) {
            advance(open, mc)
            flush(open)
            session = null
        }
        if (place != null && session == null) {
            val player = ClientPlatform.localPlayerUuid()
            // The stored total at session start; later flushes raise the file's total but not this
            // baseline, so baseMillis plus elapsed never counts time twice.
            val base = log(player).spots[place.key]?.millis ?: 0L
            session = Session(player = player, place = place, baseMillis = base)
        }
        val current = session ?: return
        // Keep the session's place current, e.g. once a friend's world name resolves.
        if (place != null) {
            current.place = place
        }
        advance(current, mc)
        // Save periodically so a crash loses little.
        if (current.elapsed - current.savedAt >= SAVE_EVERY_MILLIS) {
            flush(current)
        }
    }

    /** Closes the session out when the game shuts down, so this run's last stretch isn't lost. */
    private fun stop() {
        val open = session ?: return
        // Cleared first, so a tick arriving after shutdown starts fresh rather than flushing this
        // session a second time.
        session = null
        val mc = class_310.method_1551()
        advance(open, mc)
        // Written on this thread, because a launched coroutine may not get to run before the game
        // exits.
        flush(open, async = false)
    }

    /** Credits the time since the last check, capped at [LONGEST_TICK_MILLIS]; paused time isn't counted. */
    private fun advance(open: Session, mc: class_310) {
        val now = System.nanoTime()
        // The gap since the last check is clamped, so a 12 s stall credits only 5 000 ms.
        val millis = ((now - open.lastNanos) / NANOS_PER_MILLI).coerceAtMost(LONGEST_TICK_MILLIS)
        // The clock moves on before the pause check, so paused time is skipped for good instead of
        // being credited on resume.
        open.lastNanos = now
        if (mc.method_1493()) {
            return
        }
        open.elapsed += millis
        open.pending += millis
    }

    private fun flush(open: Session, async: Boolean = true) {
        // Sessions shorter than the floor are never saved.
        if (open.elapsed < MIN_SESSION_MILLIS) {
            return
        }
        val millis = open.pending
        // Read before counted is set, so only a session's first saved flush adds one to its
        // session count.
        val started = !open.counted
        val place = open.place
        // Cleared here on the calling thread before any background write starts, so the next tick
        // never hands the same millis over twice.
        open.pending = 0L
        open.savedAt = open.elapsed
        open.counted = true
        if (!async) {
            record(open.player, place, millis, started)
            return
        }
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) { record(open.player, place, millis, started) }
    }

    /**
     * Held because this runs on an IO coroutine while log() reads the same state from the client
     * thread.
     */
    private fun record(player: UUID, place: Place, millis: Long, started: Boolean) = synchronized(lock) {
        val current = loaded()
        val id = player.toString()
        val log = current.players[id] ?: PlayLog()
        // The state is replaced with a new map, never changed in place.
        val next = current.copy(players = current.players + (id to logged(log, place, millis, started)))
        state = next
        // Best effort: the in-memory state already holds it, and the next flush writes the whole file again.
        try {
            write(next)
        } catch (throwable: Throwable) {
            LOGGER.warn("Could not save play sessions", throwable)
        }
    }

    /** [log] with [millis] added to [place] (and today's bucket), its name kept current and [started] sessions counted. */
    private fun logged(log: PlayLog, place: Place, millis: Long, started: Boolean): PlayLog {
        // An existing spot keeps its totals but always takes the current name.
        val spot = (log.spots[place.key] ?: PlaySpot(name = place.name, server = place.server)).copy(
            name = place.name,
            millis = log.spots[place.key]?.millis?.plus(millis) ?: millis,
            sessions = (log.spots[place.key]?.sessions ?: 0) + if (started) 1 else 0,
            lastPlayed = System.currentTimeMillis(),
        )
        val today = LocalDate.now().toEpochDay()
        // Days are epoch days; with 14 kept and today at 20000, buckets 19987 through 20000
        // survive.
        val days = (log.days + (today to ((log.days[today] ?: 0L) + millis)))
            .filterKeys { today - it < KEPT_DAYS }
        return PlayLog(log.spots + (place.key to spot), days)
    }

    private fun loaded(): State {
        state?.let { return it }
        // A missing or unreadable file yields an empty state that is cached, and the next record
        // writes that state over the file.
        val read = try {
            if (file.isFile) PolyPlusClient.JSON.decodeFromString(State.serializer(), file.readText()) else State()
        } catch (throwable: Throwable) {
            LOGGER.warn("Could not read play sessions", throwable)
            State()
        }
        state = read
        return read
    }

    private fun write(state: State) {
        val path = file.toPath()
        // Writing to a sibling file first means a failed write leaves the previous file as it was.
        val temporary = path.resolveSibling("${path.fileName}.tmp")
        Files.createDirectories(path.parent)
        Files.write(temporary, PolyPlusClient.JSON.encodeToString(State.serializer(), state).toByteArray())
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun currentPlace(mc: class_310): Place? {
        // A world is only being played with a player inside it — and not while the lobby scene is up.
        mc.field_1687 ?: return null
        mc.field_1724 ?: return null
        if (LobbyScene.terrainActive()) return null
        val server: class_1132? = mc.method_1576()
        return if (mc.method_1496() && server != null) {
            // Integrated worlds are keyed by their directory on disk, not the rename-able level name.
            val folder = server.method_27050(class_5218.field_24188)
                .normalize().fileName?.toString() ?: server.method_27728().method_150()
            val name = server.method_27728().method_150()
            Place(key = WORLD_PREFIX + folder, name = name, server = false)
        } else {
            val info: class_642 = mc.method_1558() ?: return null
            // A friend's hosted world is reached through this virtual address.
            if (info.field_3761 == "127.6.6.6") hostedPlace() else {
                Place(key = SERVER_PREFIX + info.field_3761.trim().lowercase(), name = info.field_3752, server = true)
            }
        }
    }

    /**
     * The place of the friend's world joined right now, keyed by its host (or the session id while
     * the host is unknown). Until the host's name is known it is shown as [FRIEND_WORLD], and the
     * name is looked up again on later calls.
     */
    private fun hostedPlace(): Place {
        val joined = P2PSessionManager.joinedSessionId
        // The cache is reused only for the same joined session id; two null ids also match.
        hosted?.takeIf { it.first == joined }?.second?.let { cached ->
            val host = cached.unresolvedHost ?: return cached
            val upgraded = hostWorldName(host) ?: return cached
            return Place(key = cached.key, name = upgraded, server = true).also { hosted = joined to it }
        }
        val host = joined?.let { session -> SessionsRepository.incomingInvites.value.firstOrNull { it.sessionId == session }?.sender }
        // Asks for the host's name; hostWorldName reads names and may find it only on a later
        // call.
        host?.let { PlayerNamesRepository.resolve(listOf(it)) }
        val name = host?.let(::hostWorldName)
        val key = SERVER_PREFIX + "127.6.6.6" + (host ?: joined)?.let { "/$it" }.orEmpty()
        return (if (name != null) Place(key = key, name = name, server = true)
        else Place(key = key, name = FRIEND_WORLD, server = true, unresolvedHost = host)).also { hosted = joined to it }
    }

    /** The name of the host's world: its [PlayerNamesRepository] entry plus `'s world`. */
    private fun hostWorldName(host: String): String? = PlayerNamesRepository.names.value[host]?.let { "$it's world" }

    @Serializable
    private data class State(val players: Map<String, PlayLog> = emptyMap())

    /** A place being played: its stats key, display name, and the host whose name is still unknown, if any. */
    private class Place(val key: String, val name: String, val server: Boolean, val unresolvedHost: String? = null)

    private class Session(
        val player: UUID,
        var place: Place,
        val baseMillis: Long,
    ) {
        var lastNanos: Long = System.nanoTime()

        /** All counted time of this session; the discard threshold reads it, not the resumed baseline. */
        var elapsed: Long = 0
        var pending: Long = 0
        var savedAt: Long = 0
        var counted: Boolean = false
    }
}
