/*
 * Finds and saves lobby scenes from the level the player is in, splitting the work between the
 * game thread and one background worker. Each onClientTick call first runs results the worker
 * posted to the landed queue, then advances at most one job. A survey samples a grid of columns
 * around the player's feet in slices of about 0.3 ms, and the worker judges it. finishSurvey then
 * picks an anchor and queues chunks, stepCopy copies them section by section, and the worker
 * builds, encodes and compresses the scene before store admits it. The busy flag, the surveying,
 * copying and leaving slots and inFlight are the shared state that decides whether a new capture
 * may start. Leaving a level detaches its unfinished job so drain can finish it on the worker, and
 * a Return later steers the lobby back to the scene saved there.
 */
package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_05587068
import net.minecraft.unmapped.C_14917579
import net.minecraft.unmapped.C_15815210
import net.minecraft.unmapped.C_32594356
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_40735137
import net.minecraft.unmapped.C_55401126
import net.minecraft.unmapped.C_57778754
import net.minecraft.unmapped.C_72377497
import net.minecraft.unmapped.C_74087615
import net.minecraft.unmapped.C_79370641
import net.minecraft.unmapped.C_92766678
import net.minecraft.unmapped.C_97313606
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.serverapi.OneClientServerApi
import org.melmevik.polyplus.client.serverapi.ServerApiProtocol
import org.melmevik.polyplus.client.utils.ClientPlatform

/** Captures lobby scenes from the level the player is standing in. */
object LobbyCapture {
    /**
     * One daemon thread at minimum priority runs judging, encoding and compression, so worker jobs
     * run one after another and do not keep the JVM alive on exit; results come back only through
     * landed.
     */
    private val worker = Executors.newSingleThreadExecutor { task ->
        Thread(task, "PolyPlus Lobby Capture").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
    }

    /**
     * Divisors for the timing logs: elapsed nanos over 1_000_000 gives milliseconds and over 1_000
     * gives microseconds, so 2_500_000 ns logs as 2.50 ms.
     */
    private const val NANOS_PER_MILLI = 1_000_000.0
    private const val NANOS_PER_MICRO = 1_000.0

    /** Time budget for one capture step on the main thread per tick. */
    private const val STEP_NANOS = 300_000L
    /**
     * The delays below that are stored in wait pass through frequency().ticks first, while
     * SETTLED_TICKS is compared directly against settled.
     */
    private const val FIRST_DELAY_TICKS = 200
    private const val SETTLED_TICKS = 60
    private const val RETRY_TICKS = 400
    private const val CAPTURED_TICKS = 6_000
    /**
     * Horizontal distance in blocks that begin requires between scans; a manual start also sets
     * lastSpot, so it counts as the previous scan.
     */
    private const val MOVED_BLOCKS = 24.0
    private const val MIN_SKY_LIGHT = 10
    private const val VANILLA_NAMESPACE = "minecraft:"
    private const val OVERWORLD_MIN_Y = -64
    private const val OVERWORLD_TOP_Y = 320
    private const val OTHER_TOP_Y = 256
    /**
     * Weight of the stage quality added to the survey score in encoder: a score of 50 with quality
     * 30 becomes 50 + 30 * 0.2 = 56.
     */
    private const val STAGE_SCORE_WEIGHT = 0.2
    private const val BIOME_NAME_FALLBACK = "${VANILLA_NAMESPACE}plains"

    /** Share of the progress bar given to copying chunks. */
    private const val COPY_SHARE = 0.9f

    /** Ticks to wait before retrying when the game is not calm. */
    private const val CALM_WAIT_TICKS = 40

    /** Give up and abandon one scan after this long with no calm, then wait as usual. */
    private const val MAX_STALL_TICKS = 600
    /**
     * Messages shown in spot when a capture is refused; fail uses FAILED when no other reason is
     * given, and blocked returns the three server ones.
     */
    private const val FAILED = "Something went wrong. Try again in a moment."
    private const val SERVER_BLOCKS = "This server blocks scene capture"
    private const val SERVER_TURNED_OFF = "You turned off scene capture for this server"
    private const val SERVER_PACK = "Scene capture is off while a server resource pack is in use"

    /**
     * True while the worker is judging, encoding or saving. No new job starts until it clears.
     */
    @Volatile
    var busy = false
        private set

    /** Ticks until the next automatic capture attempt. */
    private var wait = FIRST_DELAY_TICKS

    /** Last spot a scan ran at, so an automatic one has to be far enough from it. */
    private var lastSpot: C_32594356? = null
    /**
     * Ticks spent in the tracked level since it was entered or last left; onLeave and the local
     * save trigger both need at least SETTLED_TICKS (60).
     */
    private var settled = 0
    /**
     * Set in a local world when a save arrives after settling, and held until ready allows the
     * capture, so a save seen while the game is busy is not lost.
     */
    private var savePending = false
    /**
     * Ticks an automatic job has waited for a calm game; paced drops the job once this passes
     * MAX_STALL_TICKS, and begin and startManual reset it.
     */
    private var stalled = 0

    /** Last scene saved in this level. */
    private var recent: LobbySceneEntry? = null
    /**
     * Scene to return to after leaving a level; onLeave creates it, offer, store or settle fill in
     * its entry, and steer clears it once it no longer applies.
     */
    private var returning: Return? = null

    /** The pause screen that last started an early capture. */
    private var earlyScreen: Any? = null

    /** Connection of the current session, and the scenes captured during it. */
    private var session = WeakReference<C_05587068>(null)
    /**
     * Scenes stored while session was the live connection, so abandonSession can delete them all
     * if a server resource pack shows up later in that connection.
     */
    private val sessionScenes = ArrayList<LobbySceneEntry>()

    /** Progress of the manual spot check or capture. */
    var spot by mutableStateOf<LobbySpotState>(LobbySpotState.Idle)
        private set

    /** A manual action waiting for the current job to finish. */
    private var queued: LobbySpotAction? = null

    /** A freshly copied scene hands itself over instead of the lobby reading it back from disk. */
    @Volatile
    private var handover: Pair<LobbySceneEntry, C_74087615>? = null

    // Capture work in progress, changed on the main thread.
    private var surveying: Surveying? = null
    /**
     * copying is checked before surveying in onClientTick, and only one of the two advances per
     * tick.
     */
    private var copying: Copying? = null
    /**
     * Set by onLeave or finishSurvey for a level the player is leaving; drain hands it to
     * finishDetached once the client's level is a different one.
     */
    private var leaving: Leaving? = null
    /**
     * Identity of the level seen on the last tick; a different one resets all per-level state in
     * onClientTick.
     */
    private var trackedLevel: C_34399650? = null
    /**
     * Scene policy last read from the live server API in this level, used by source, spotAccess
     * and blocked when the API is not connected; reset to UNSET on each level change.
     */
    private var policy: ServerApiProtocol.ScenePolicy = ServerApiProtocol.ScenePolicy.UNSET
    /**
     * Tasks the worker posts for the main thread; drain runs them in the order they were added,
     * each inside guarded.
     */
    private val landed = ConcurrentLinkedQueue<Runnable>()
    /**
     * Source of the job the worker is running, so onLeave can mark it for handover and as left;
     * drain clears it once busy is false.
     */
    private var inFlight: Source? = null

    /** Set when the world was saved, read and cleared on the next tick. */
    @Volatile
    private var saved = false

    /** Connection whose server resource pack was applied; nothing is captured during it. */
    @Volatile
    private var packed = WeakReference<C_05587068>(null)

    /**
     * Order matters: results from the worker land first, then the return switch and the pack watch
     * run, before any new capture work is decided for this tick.
     */
    @JvmStatic
    fun onClientTick() {
        drain()
        steer()
        watchPacks()
        val client = Minecraft.m_20213497()
        val level = client.getLevel()
        val player = client.f_28396371

        // A new level, or none, drops the per-level state of the old one; work already parked in
        // leaving or running on the worker is kept, and wait starts from the first delay again.
        if (level !== trackedLevel) {
            trackedLevel = level
            surveying = null
            copying = null
            lastSpot = null
            wait = frequency().ticks(FIRST_DELAY_TICKS)
            settled = 0
            savePending = false
            stalled = 0
            LobbyCaptureGate.reset()
            policy = ServerApiProtocol.ScenePolicy.UNSET
            recent = null
            queued = null
            spot = LobbySpotState.Idle
            // returning is kept while no level is loaded, which is when steer switches the lobby
            // scene, and is dropped as soon as a new level is entered.
            if (level != null) returning = null
        }
        // The save flag is taken and cleared before the early returns, so a save seen while there
        // is no level or player, or while terrain is active, is not carried into a later tick.
        val justSaved = saved
        saved = false
        if (level == null || player == null || LobbyScene.terrainActive()) return
        // Once a server resource pack was applied in this connection, each tick cancels capture
        // work and deletes the session's scenes again, and nothing below runs.
        if (sessionPacked(client)) {
            abandonSession()
            return
        }

        // settled counts up without limit, while rest stops at Int.MAX_VALUE so it cannot wrap
        // negative and hold rested false.
        settled++
        if (rest < Int.MAX_VALUE) rest++
        LobbyCaptureGate.tick(player)
        // While the server API is connected its policy is copied every tick, so the last value
        // stays available for source and spotAccess if the API drops within this level.
        if (OneClientServerApi.isConnected) policy = OneClientServerApi.scenePolicy
        rememberPolicy(client)

        // A pause or death screen hands the running capture over in memory.
        val screen = ClientPlatform.currentScreen()
        // Screens are matched by type only; the handOver flag set on the running job's source is
        // what encoder reads on the worker.
        val pausing = screen is C_55401126 || screen is OneClientPauseScreen
        val dying = screen is C_72377497
        if (pausing || dying) {
            (copying?.source ?: surveying?.source)?.handOver = true
        } else {
            // Leaving the pause screen clears earlyScreen, so the next pause can start another
            // early capture, and drops any scene still waiting in handover.
            earlyScreen = null
            if (handover != null) dropHandover()
        }

        // Turning capture off stops automatic jobs at once, while a job started by hand (action
        // set) is left to finish.
        if (frequency() == LobbyCaptureFrequency.OFF) {
            if (copying?.source?.action == null) copying = null
            if (surveying?.source?.action == null) surveying = null
        }

        // Only one job moves per tick, and a running job ends the tick even when paced says to
        // wait, so nothing new starts while it exists.
        copying?.let {
            if (paced(it.source)) guarded { stepCopy(level, it) }
            return
        }
        surveying?.let {
            if (paced(it.source)) guarded { stepSurvey(level, it) }
            return
        }
        // While the worker holds a job, no manual or automatic capture may start.
        if (busy) return

        // A manual action queued by request starts as soon as the slots and the worker are free,
        // ahead of any automatic capture.
        queued?.let {
            queued = null
            startManual(client, level, player, it)
            return
        }
        automatic(client, level, player, screen, pausing, justSaved)
    }

    // Runs one capture step; a failure cancels the running capture instead of escaping the tick.
    private inline fun guarded(step: () -> Unit) {
        // Catches Throwable, so errors as well as exceptions end the capture; a manual action in
        // progress shows FAILED, and both slots and busy are cleared so a later capture can start.
        try {
            step()
        } catch (error: Throwable) {
            LOBBY_LOGGER.warn("Capture step failed", error)
            progressAction()?.let { spot = LobbySpotState.Blocked(it, FAILED) }
            surveying = null
            copying = null
            busy = false
        }
    }

    // Automatic captures wait for a calm game and are abandoned after stalling too long.
    private fun paced(source: Source): Boolean {
        // Manual jobs never wait for calm. An automatic one counts stalled ticks and is dropped
        // with a RETRY_TICKS wait on the 601st tick without calm.
        if (source.action == null && !LobbyCaptureGate.calm) {
            stalled++
            if (stalled > MAX_STALL_TICKS) {
                lastSpot?.let { report(source, it, "abandoned while the game was busy") }
                surveying = null
                copying = null
                stalled = 0
                wait = frequency().ticks(RETRY_TICKS)
            }
            return false
        }
        // Even when calm, LobbyCaptureGate.spread() decides whether this tick may take a step.
        return LobbyCaptureGate.spread()
    }

    /**
     * Decides whether an automatic capture starts this tick; it is reached only when no job,
     * worker task or queued action exists.
     */
    private fun automatic(
        client: Minecraft,
        level: C_34399650,
        player: C_57778754,
        screen: Any?,
        pausing: Boolean,
        justSaved: Boolean,
    ) {
        val frequency = frequency()
        if (frequency == LobbyCaptureFrequency.OFF) {
            savePending = false
            return
        }
        // Servers capture on pausing or on a timer, a local world after it was saved.
        if (!local(client)) {
            // On a server, opening a pause screen other than the one that already triggered starts
            // an early capture marked for handover; screens are compared by identity.
            if (pausing && screen !== earlyScreen && ready(frequency)) {
                earlyScreen = screen
                start(client, level, player, handOver = true)
            } else if (--wait <= 0) {
                // When the countdown ends but the game is not ready, it checks again after 40
                // ticks; begin itself resets wait to the scaled RETRY_TICKS.
                if (ready(frequency)) start(client, level, player, handOver = false) else wait = 40
            }
            return
        }

        // A local world captures after a save, but only once 60 ticks were spent in it, so a save
        // seen right after entering the level does not trigger one.
        if (justSaved && settled >= SETTLED_TICKS) savePending = true

        // Only the OFTEN frequency also counts wait down in a local world; the && skips the
        // decrement for other frequencies, so wait stays unchanged there.
        val live = if (frequency == LobbyCaptureFrequency.OFTEN && --wait <= 0) true else false
        if ((savePending || live) && ready(frequency)) {
            savePending = false
            start(client, level, player, handOver = pausing)
        }
    }

    private fun frequency(): LobbyCaptureFrequency = PolyPlusLobbyConfig.lobbyCaptureFrequency

    // Ticks since the last automatic capture was stored.
    private var rest = Int.MAX_VALUE

    /**
     * rest is zeroed when an automatic capture is stored, so the next one needs
     * frequency.restTicks ticks; it starts at Int.MAX_VALUE, so the first capture is not held back
     * by it.
     */
    private fun rested(frequency: LobbyCaptureFrequency): Boolean =
        frequency != LobbyCaptureFrequency.OFF && rest >= frequency.restTicks

    /**
     * ready adds the gate's calm check; onLeave uses rested alone and starts its capture
     * regardless of calm.
     */
    private fun ready(frequency: LobbyCaptureFrequency): Boolean =
        rested(frequency) && LobbyCaptureGate.calm

    // Marks that the world was just saved.
    @JvmStatic
    fun onWorldSaved() {
        // Only raises the volatile flag; onClientTick consumes it on its next call.
        saved = true
    }

    // True when a server resource pack was applied during the current connection.
    private fun sessionPacked(client: Minecraft): Boolean {
        // A different connection from LobbyPacks starts a new session and forgets the scenes of
        // the previous one; the weak reference does not keep any connection reachable.
        LobbyPacks.connectionOf(client)?.let { current ->
            if (current !== session.get()) {
                session = WeakReference(current)
                sessionScenes.clear()
            }
        }
        val current = session.get() ?: return false
        // Once a server pack is seen, packed keeps pointing at this connection, so the result
        // stays true for the rest of it even if the pack is later removed.
        if (LobbyPacks.serverPackApplied(client)) packed = WeakReference(current)
        return packed.get() === current
    }

    /**
     * Cancels any manual action in progress with SERVER_PACK, clears queued, running and
     * handed-over work, and deletes every scene stored during this connection.
     */
    private fun abandonSession() {
        progressAction()?.let { spot = LobbySpotState.Blocked(it, SERVER_PACK) }
        queued = null
        // Drop the running capture and every scene captured during this session.
        surveying = null
        copying = null
        recent = null
        returning = null
        dropHandover()
        sessionScenes.forEach(LobbySceneStore::delete)
        sessionScenes.clear()
    }

    private fun watchPacks() {
        if (!LobbyPacks.changed()) return
        val world = LobbyScene.currentId ?: return
        // Party scenes always reload, an own scene only when the store reports a problem with it.
        val own = LobbySceneStore.scenes.firstOrNull { it.id == world }
        // Reloads when the current scene id starts with "party:", or when it is a stored scene for
        // which LobbySceneStore.problem reports something; any other id is left alone.
        if (!world.startsWith("party:") && own?.let(LobbySceneStore::problem) == null) return
        LobbyScene.reload()
    }

    /** Starts an automatic capture at the player's feet. */
    private fun start(client: Minecraft, level: C_34399650, player: C_57778754, handOver: Boolean) {
        // Riding and mid-air states are passed through so begin can refuse them.
        begin(client, level, LobbyCompat.feet(player), player.onGround(), player.isVehicle() || player.isPassenger())
        // surveying is non-null here only if begin accepted the spot, since automatic runs only
        // when no survey exists.
        if (handOver) surveying?.source?.handOver = true
    }

    private fun local(client: Minecraft): Boolean =
        client.m_16222516()

    fun returnEntry(): LobbySceneEntry? = returning?.entry

    /** The scene root handed over in memory for [id], returned once. */
    @Synchronized
    fun takeRoot(id: String): C_74087615? {
        // Hands the root out once: a matching id clears handover, while a different id leaves it
        // in place for a later call.
        val (entry, root) = handover ?: return null
        if (entry.id != id) return null
        handover = null
        LOBBY_LOGGER.debug("Scene {} read from memory", id)
        return root
    }

    @Synchronized
    private fun dropHandover() {
        handover = null
    }

    @Synchronized
    private fun keepHandover(entry: LobbySceneEntry, root: C_74087615) {
        handover = entry to root
    }

    // Switches back to the scene captured in the level just left, unless another scene was chosen.
    private fun steer() {
        // Clears returning when it has nothing left to do or another scene has priority; otherwise
        // it asks LobbyScene to switch to the target while the lobby phase is READY.
        val back = returning ?: return
        val target = back.entry
        when {
            // Without an entry yet, returning is kept until settle ends pending, since offer or
            // store may still fill it in.
            target == null -> if (!back.pending) returning = null
            // A pinned, server or party scene takes precedence.
            LobbySceneStore.mode == SceneMode.PICK && LobbySceneStore.pinned != null -> returning = null
            LobbySceneStore.mode == SceneMode.FOLLOW_SERVER && LobbySceneStore.serverScene(back.world) != null -> returning = null
            PartyScene.followed() != null -> returning = null
            // Already showing the target: keep waiting while pending, because a newer scene from
            // the left level may still replace the entry.
            LobbyScene.currentId == target.id -> {
                if (!back.pending) returning = null
            }
            // tried holds the id of the last successful switch, so the same id is not switched to
            // twice; an entry with another id gets its own attempt.
            back.tried == target.id || LobbyScene.phase != LobbyScene.Phase.READY -> Unit
            // tried is set only when switchTo returns true, so a refused switch is tried again on
            // a later call.
            LobbyScene.switchTo(target) -> back.tried = target.id
        }
    }

    // Once all work for the left level is done, fall back to the last scene saved there.
    private fun settle() {
        // Waits until the worker, both slots and leaving are all empty; then falls back to the
        // scene saved before leaving only if no newer one was filled in.
        val back = returning ?: return
        if (!back.pending || busy || copying != null || surveying != null || leaving != null) return
        back.pending = false
        if (back.entry == null) back.entry = back.fallback
    }

    /**
     * Called when the player leaves a level, finishes or starts a capture of it in the background.
     */
    @JvmStatic
    fun onLeave() {
        val client = Minecraft.m_20213497()
        val level = client.getLevel() ?: return
        val player = client.f_28396371 ?: return
        // Only a level the player has settled in is captured on the way out.
        if (level !== trackedLevel || settled < SETTLED_TICKS || LobbyScene.terrainActive()) return

        // settled restarts, so a second onLeave call for the same level does nothing until the
        // player settles again.
        settled = 0
        // When capture is not allowed here there is nothing to return to either.
        val source = source(client) ?: run {
            returning = null
            return
        }
        // recent is used as the fallback only if it belongs to the same world key.
        returning = Return(source.world, recent?.takeIf { it.world == source.world })
        LobbySceneStore.recordLeave(source.world)

        // A job the worker is already running is marked, so its result is offered in memory and
        // finishSurvey treats the left level as its owner.
        inFlight?.let {
            it.handOver = true
            it.left = level
        }
        // With no job, no worker task and a rested frequency, one last survey starts at the feet;
        // begin still applies the distance, ground and riding checks.
        if (copying == null && surveying == null && !busy && rested(frequency())) begin(
            client,
            level,
            LobbyCompat.feet(player),
            player.onGround(),
            player.isVehicle() || player.isPassenger(),
        )

        // Whatever job exists now, the new survey included, is taken out of the per-tick slots,
        // marked as left and parked in leaving with busy set, so no other capture starts until
        // drain finishes it on the worker.
        val job = surveying
        val transfer = copying
        val owner = transfer?.source ?: job?.source
        owner?.apply {
            surveying = null
            copying = null
            handOver = true
            left = level
            busy = true
            inFlight = this
            leaving = Leaving(level, job, transfer)
        }
        // When nothing is parked or running, settle picks the fallback right away.
        settle()
    }

    /** Runs work handed back by the worker, then finishes captures of a level that was left. */
    @JvmStatic
    fun drain() {
        // Runs every queued task; tasks the worker adds during the loop are also run in this call.
        while (true) {
            val task = landed.poll() ?: break
            guarded(task::run)
        }
        // onLeave runs while the old level is still current; the detached work starts only after
        // the client reports another level or none.
        leaving?.let { left ->
            val client = Minecraft.m_20213497()
            if (client.getLevel() !== left.level) {
                leaving = null
                finishDetached(left)
            }
        }
        // inFlight stays set while the worker may still need marking in onLeave, and is cleared
        // once busy falls.
        if (!busy) inFlight = null
        settle()
    }

    // Finishes the left level's capture on the worker.
    private fun finishDetached(left: Leaving) {
        // The copy's source is used for failure reporting when both jobs are present.
        val source = left.copy?.source ?: left.survey?.source ?: return
        // Everything runs in one worker task without a time budget, reading the left level off the
        // main thread; results and failures come back through landed.
        worker.execute {
            try {
                left.copy?.let { job ->
                    copyAll(left.level, job)
                    encoder(left.level, job).run()
                }
                // The survey's follow-up, finishSurvey, is posted back rather than run here
                // because it changes main-thread state.
                left.survey?.let { job -> landed.add(surveyAll(left.level, job)) }
            } catch (error: Throwable) {
                LOBBY_LOGGER.warn("Capture after leaving failed", error)
                landed.add {
                    busy = false
                    fail(source)
                }
            }
        }
    }

    private fun surveyAll(level: C_34399650, job: Surveying): Runnable {
        val began = LobbyUtil.nanos
        val cursor = C_32594356.C_55814880()
        // The full grid is sampled in one go with a shared cursor; an outdoor survey rejected for
        // CEILING is sampled again as a room, and that verdict is used.
        while (job.cursor < job.cells) sample(level, job, job.cursor++, cursor)
        var verdict = job.judge()
        val room = indoorRetry(level, job, verdict)
        if (room != null) {
            while (room.cursor < room.cells) sample(level, room, room.cursor++, cursor)
            verdict = room.judge()
        }
        job.timing.add(LobbyUtil.nanos - began)
        val done = room ?: job
        // After a retry finishSurvey receives the room job, so its own indoorRetry check returns
        // null and no second retry happens.
        return Runnable { finishSurvey(done, verdict, level) }
    }

    /**
     * Same loop as stepCopy but without the STEP_NANOS budget, so it returns only when no chunk is
     * left; the caller runs encoder afterwards.
     */
    private fun copyAll(level: C_34399650, job: Copying) {
        val began = LobbyUtil.nanos
        while (true) {
            val chunk = job.chunk
            if (chunk != null) {
                copyStep(level, chunk, job)
                continue
            }
            if (!nextChunk(level, job) && !nextProp(level, job)) break
        }
        job.timing.add(LobbyUtil.nanos - began)
    }

    /**
     * Stores the live API policy under the server address each tick, so blocked can judge later
     * captures of this server after disconnecting.
     */
    private fun rememberPolicy(client: Minecraft) {
        val server = client.getCurrentServer()?.f_01631523 ?: return
        if (OneClientServerApi.isConnected) LobbySceneStore.rememberServerPolicy(server, OneClientServerApi.scenePolicy)
    }

    // Starts a survey if the player moved far enough since the last one and stands on the ground.
    private fun begin(
        client: Minecraft,
        level: C_34399650,
        feet: C_32594356,
        grounded: Boolean,
        riding: Boolean,
    ) {
        // wait is reset before any check, so even a refused start delays the next automatic
        // attempt by RETRY_TICKS.
        wait = frequency().ticks(RETRY_TICKS)
        val source = source(client) ?: return
        // Distance over the two horizontal coordinates only, Double.MAX_VALUE with no previous
        // spot; a last spot 20 and 15 blocks away on those axes gives 25, which passes the
        // 24-block limit.
        val moved = lastSpot?.let { previous ->
            Math.hypot(
                (previous.m_32364273() - feet.m_32364273()).toDouble(),
                (previous.m_23514936() - feet.m_23514936()).toDouble(),
            )
        } ?: Double.MAX_VALUE
        if (moved < MOVED_BLOCKS || !grounded || riding) return
        // lastSpot moves before the early check, so a spot rejected there is not scanned again
        // until the player is 24 blocks away.
        lastSpot = feet

        early(level, feet)?.let {
            report(source, feet, "rejected ${it.name}")
            return
        }

        // This only records the job; sampling happens on later ticks through stepSurvey.
        surveying = surveyAt(level, source, feet)
        stalled = 0
        report(source, feet, "started")
    }

    private fun source(client: Minecraft, action: LobbySpotAction? = null): Source? {
        // Where a capture would come from, or null when capturing is not allowed here.
        if (!LobbySceneStore.captureEnabled || sessionPacked(client)) return null
        val connection = session.get()
        // The active pack ids are taken into a new set, so wouldKeep and the encoded pack record
        // use the packs as they were when the capture started.
        val stack: Set<String> = LobbyPacks.activeIds().toSet()

        val single = client.getSingleplayerServer()
        // A local world is keyed by "world:" plus m_70179823 of the singleplayer server and skips
        // all server checks.
        if (client.m_16222516() && single != null) {
            return Source(
                world = "world:${single.m_70179823()}",
                label = single.m_65157856(),
                origin = "world",
                privacy = LobbyPrivacy.OWN_WORLD,
                connection = connection,
                stack = stack,
                action = action,
            )
        }

        val server = client.getCurrentServer() ?: return null
        // Without a live server API connection the last known policy decides.
        val rule = if (OneClientServerApi.isConnected) OneClientServerApi.scenePolicy else policy
        val address = server.f_01631523
        if (!LobbySceneStore.serverAllows(address, rule)) return null
        return Source(
            world = LobbySceneStore.worldKey(address),
            label = server.f_20279990,
            origin = "server",
            privacy = LobbyPrivacy.SERVER,
            connection = connection,
            stack = stack,
            action = action,
            address = server.f_01631523,
        )
    }

    /**
     * Checks run in a fixed order and the first failing one gives the reason: no world, terrain
     * active, capture off, then for servers the server rule, the user's choice for the address,
     * the combined serverAllows check and finally resource packs.
     */
    fun spotAccess(): LobbySpotAccess {
        val client = Minecraft.m_20213497()
        if (client.getLevel() == null || client.f_28396371 == null) return LobbySpotAccess.Hidden("Join a world first")
        if (LobbyScene.terrainActive()) return LobbySpotAccess.Hidden("Scene capture is not available here")
        if (!LobbySceneStore.captureEnabled) return LobbySpotAccess.Hidden("Scene capture is turned off")
        if (local(client)) return LobbySpotAccess.Ready

        val server = client.getCurrentServer()
            ?: return LobbySpotAccess.Hidden("Scene capture is not available here")
        val rule = if (OneClientServerApi.isConnected) OneClientServerApi.scenePolicy else policy
        // An explicit server rule answers ahead of the local ones.
        if (rule == ServerApiProtocol.ScenePolicy.DENY) return LobbySpotAccess.Blocked(SERVER_BLOCKS)
        if (LobbySceneStore.serverChoice(server.f_01631523) == false) return LobbySpotAccess.Blocked(SERVER_TURNED_OFF)
        if (!LobbySceneStore.serverAllows(server.f_01631523, rule)) return LobbySpotAccess.Blocked(SERVER_BLOCKS)
        // Nothing is captured while a server resource pack is in use.
        val connection = LobbyPacks.connectionOf(client)
        // Ready only when no server pack is applied now and packed does not name this connection,
        // so a pack seen earlier in the same connection still blocks.
        return if (!LobbyPacks.serverPackApplied(client) && (connection == null || packed.get() !== connection))
            LobbySpotAccess.Ready
        else
            LobbySpotAccess.Blocked(SERVER_PACK)
    }

    fun checkSpot() = request(LobbySpotAction.CHECK)
    fun captureSpot() = request(LobbySpotAction.CAPTURE)

    /**
     * Non-null while a manual action is waiting, surveying or saving; Saving carries no action, so
     * it is reported as CAPTURE.
     */
    private fun progressAction(): LobbySpotAction? = when (val current = spot) {
        is LobbySpotState.Waiting -> current.action
        is LobbySpotState.Surveying -> current.action
        is LobbySpotState.Saving -> LobbySpotAction.CAPTURE
        else -> null
    }

    /**
     * A second request while one is in progress is ignored; otherwise spot shows the refusal, or
     * the action starts now or after the current job.
     */
    private fun request(action: LobbySpotAction) {
        // A manual action is already running.
        progressAction()?.let { return }
        when (val access = spotAccess()) {
            is LobbySpotAccess.Hidden -> spot = LobbySpotState.Blocked(action, access.reason)
            is LobbySpotAccess.Blocked -> spot = LobbySpotState.Blocked(action, access.reason)
            LobbySpotAccess.Ready -> {
                val client = Minecraft.m_20213497()
                val level = client.getLevel() ?: return
                val player = client.f_28396371 ?: return
                // An automatic survey gives way to the manual one.
                if (surveying?.source?.action == null) surveying = null
                // An automatic copy or a worker task is not interrupted; the action is queued and
                // onClientTick starts it once they finish.
                if (copying == null && !busy && surveying == null) {
                    startManual(client, level, player, action)
                } else {
                    queued = action
                    spot = LobbySpotState.Waiting(action)
                }
            }
        }
    }

    /**
     * Unlike begin, there is no distance check, and each refusal is shown through spot.
     */
    private fun startManual(client: Minecraft, level: C_34399650, player: C_57778754, action: LobbySpotAction) {
        val source = source(client, action) ?: run {
            val reason = when (val access = spotAccess()) {
                is LobbySpotAccess.Blocked -> access.reason
                is LobbySpotAccess.Hidden -> access.reason
                // If spotAccess finds nothing wrong but source still returned null, SERVER_BLOCKS
                // is shown.
                LobbySpotAccess.Ready -> SERVER_BLOCKS
            }
            spot = LobbySpotState.Blocked(action, reason)
            return
        }
        if (player.isVehicle() || player.isPassenger()) {
            spot = LobbySpotState.Blocked(action, "Get off what you are riding first")
            return
        }
        if (!player.onGround()) {
            spot = LobbySpotState.Blocked(action, "Stand on the ground first")
            return
        }
        val feet = LobbyCompat.feet(player)
        // The manual spot becomes lastSpot too, so the next automatic scan must be 24 blocks away
        // from it.
        lastSpot = feet
        early(level, feet)?.let {
            report(source, feet, "rejected ${it.name}")
            // A ROOF rejection is reported with the CAVE profile and NETHER realm; other early
            // rejections use the default report.
            val report = if (it == LobbySceneScore.Rejection.ROOF) {
                LobbySceneScore.report(
                    null,
                    it,
                    false,
                    null,
                    false,
                    profile = LobbySceneScore.Profile.CAVE,
                    realm = LobbyRealm.NETHER,
                )
            } else {
                LobbySceneScore.report(null, it, false, null, false)
            }
            spot = LobbySpotState.Done(action, report, false, it.reason)
            return
        }
        surveying = surveyAt(level, source, feet)
        stalled = 0
        spot = LobbySpotState.Surveying(action, 0f)
        report(source, feet, "started by hand")
    }

    private fun fail(source: Source, message: String = FAILED) {
        source.action?.let { spot = LobbySpotState.Blocked(it, message) }
    }

    private fun dimensionId(level: C_34399650): String =
        level.f_00524883.m_94051470().toString()

    private fun realmOf(level: C_34399650) = LobbyRealm.of(dimensionId(level))

    // Rejections known before any survey.
    private fun early(level: C_34399650, feet: C_32594356): LobbySceneScore.Rejection? {
        val dimension = dimensionId(level)
        return when {
            LobbyRealm.of(dimension) == LobbyRealm.OVERWORLD &&
                level.f_00524883.m_94051470() != 0 -> LobbySceneScore.Rejection.DIMENSION

            // In the NETHER realm, feet above y 127 are rejected as ROOF before any survey, for
            // example feet at y 130.
            LobbyRealm.of(dimension) == LobbyRealm.NETHER &&
                feet.m_62825721() > 127 -> LobbySceneScore.Rejection.ROOF

            else -> null
        }
    }

    /**
     * Chooses the grid: NETHER is surveyed as a room, END always as a ground survey, and elsewhere
     * a light reading of at least 10 at the feet picks the ground survey and anything dimmer the
     * room survey.
     */
    private fun surveyAt(level: C_34399650, source: Source, feet: C_32594356): Surveying {
        val realm = realmOf(level)
        return when {
            // The Nether and dim spots outside the End are surveyed as rooms.
            realm == LobbyRealm.NETHER -> roomSurvey(level, source, feet)
            realm == LobbyRealm.END -> Surveying(source, feet, LobbySurvey(feet, level.getMinY(), realm))
            level.m_72389648(C_92766678.f_02629467, feet) >= MIN_SKY_LIGHT ->
                Surveying(source, feet, LobbySurvey(feet, level.getMinY(), realm))
            else -> roomSurvey(level, source, feet)
        }
    }

    /**
     * The timing can be passed in, so an indoor retry adds to the same measurements as the failed
     * outdoor pass.
     */
    private fun roomSurvey(
        level: C_34399650,
        source: Source,
        feet: C_32594356,
        timing: Timing = Timing(),
    ) =
        Surveying(
            source = source,
            origin = feet,
            survey = null,
            room = LobbyRoom(feet, biomeAt(level, feet), realmOf(level)),
            timing = timing,
        )

    // An outdoor survey rejected for a ceiling is retried as a room.
    private fun indoorRetry(level: C_34399650, job: Surveying, verdict: LobbySceneScore.Verdict): Surveying? {
        // Only an outdoor job rejected for CEILING qualifies; a room job never retries, so one
        // survey gets at most one retry.
        if (job.room != null || verdict.rejection != LobbySceneScore.Rejection.CEILING) return null
        return roomSurvey(level, job.source, job.origin, job.timing)
    }

    private fun biomeAt(level: C_34399650, pos: C_32594356): String =
        level.m_25174963(pos).f_53376351

    private fun stepSurvey(level: C_34399650, job: Surveying) {
        val began = LobbyUtil.nanos
        val cursor = C_32594356.C_55814880()
        // Samples cells until the grid is done or 300 µs have passed in this call.
        while (job.cursor < job.cells && LobbyUtil.nanos - began < STEP_NANOS)
            sample(level, job, job.cursor++, cursor)
        job.timing.add(LobbyUtil.nanos - began)
        // Progress is cells done over cells total, so 1000 of 4225 shows about 0.24.
        job.source.action?.let { spot = LobbySpotState.Surveying(it, job.cursor.toFloat() / job.cells) }
        if (job.cursor < job.cells) return

        // With the grid complete the survey leaves the slot and busy is set before judging moves
        // to the worker, so no new job starts meanwhile.
        surveying = null
        busy = true
        inFlight = job.source
        // The verdict, or a failure that frees busy, is posted back through landed.
        worker.execute {
            val verdict = try {
                job.judge()
            } catch (error: Throwable) {
                LOBBY_LOGGER.warn("Capture survey failed", error)
                landed.add { busy = false; fail(job.source) }
                return@execute
            }
            landed.add { finishSurvey(job, verdict, level) }
        }
    }

    private fun sample(level: C_34399650, job: Surveying, index: Int, cursor: C_32594356.C_55814880) {
        job.room?.let {
            sampleRoom(level, it, index, cursor)
            return
        }
        // checkNotNull throws if a job has neither a room nor an outdoor survey.
        val survey = checkNotNull(job.survey)
        sampleGround(level, survey, index, cursor)
    }

    /**
     * Passable means no collision shape and no fluid, so water and lava stop the column search
     * like solid blocks.
     */
    private fun passable(level: C_34399650, pos: C_32594356): Boolean {
        val state = level.m_77852500(pos)
        return state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty()
    }

    private fun sampleRoom(level: C_34399650, room: LobbyRoom, index: Int, cursor: C_32594356.C_55814880) {
        // The room grid is 41 by 41 single blocks around the origin: index 0 is offset (-20, -20),
        // index 1680 is (20, 20), and index 62 is (1 - 20, 21 - 20) = (-19, 1).
        val dx = index / 41 - 20
        val dz = index % 41 - 20
        val x = room.origin.m_32364273() + dx
        val z = room.origin.m_23514936() + dz
        // Unloaded chunks are skipped.
        val chunkX = LobbySectionPos.blockToSectionCoord(x)
        val chunkZ = LobbySectionPos.blockToSectionCoord(z)
        if (!hasChunk(level, chunkX, chunkZ)) return

        // top starts at the origin's height and is moved to the first open block above a floor.
        var top = room.origin.m_62825721()
        if (passable(level, cursor.m_53471696(x, top, z))) {
            // Open air: settle onto the ground a shallow drop below.
            for (fall in 0 until 6) {
                // Drops at most 6 blocks and not down to the level's minimum Y; if the block under
                // top is still open, the cell has no floor in reach and gets kind 6.
                if (top - 1 <= level.getMinY()) break
                if (!passable(level, cursor.m_53471696(x, top - 1, z))) break
                top--
            }
            if (passable(level, cursor.m_53471696(x, top - 1, z))) {
                room.kind[index] = 6
                return
            }
        } else {
            // Inside a block: climb up to three blocks out of it.
            val wall = level.m_77852500(cursor.m_53471696(x, top, z))
            var climbed = 0
            // From inside a solid block it climbs at most 3 blocks; if still blocked, the cell
            // records the block at the origin's height with its crafted, lit and beauty values and
            // stops.
            while (climbed < 3 && !passable(level, cursor.m_53471696(x, top, z))) { top++; climbed++ }
            if (!passable(level, cursor.m_53471696(x, top, z))) {
                room.kind[index] = 6
                room.block[index] = System.identityHashCode(wall.m_41958956())
                room.crafted[index] = crafted(wall)
                room.lit[index] = wall.getLightEmission() > 0
                room.beauty[index] = caveLook(wall, room.realm)
                return
            }
        }

        // The floor is the block just under the open cell; beauty and lit start from it and
        // collect from each open block and the capping block above.
        val floor = level.m_77852500(cursor.m_53471696(x, top - 1, z))
        var beauty = caveLook(floor, room.realm)
        var lit = floor.getLightEmission() > 0
        // Count the open blocks above the floor.
        var headroom = 0
        // Headroom counts open blocks up to 16; the read inside the loop uses the cursor as last
        // set by the loop condition, so it sees the open block just tested.
        while (headroom < 16 &&
            passable(level, cursor.m_53471696(x, top + headroom, z))
        ) {
            level.m_77852500(cursor).also {
                beauty += caveLook(it, room.realm)
                if (it.getLightEmission() > 0) lit = true
            }
            headroom++
        }

        // The block capping the open column, if it is within reach.
        val wall = if (headroom < 16)
            level.m_77852500(cursor.m_53471696(x, top + headroom, z)) else null
        if (wall != null) {
            beauty += caveLook(wall, room.realm)
            if (wall.getLightEmission() > 0) lit = true
        }
        // crown is 0 when headroom reached 16 and no capping block was read.
        room.floor[index] = top
        // Light averages the floor cell and the top of the open column: 12 and 4 give 8, and with
        // headroom 0 both readings come from the same position.
        room.headroom[index] = headroom
        room.block[index] = System.identityHashCode(floor.m_41958956())
        room.crown[index] = wall?.let { System.identityHashCode(it.m_41958956()) } ?: 0
        // Average light at the floor and at the top of the open column.
        room.light[index] = (lightAt(level, cursor.m_53471696(x, top, z)) +
            lightAt(level, cursor.m_53471696(x, top + (headroom - 1).coerceAtLeast(0), z))) / 2f
        // lit is true if the floor, any open block or the capping block emits light.
        room.lit[index] = lit
        room.beauty[index] = beauty
        room.crafted[index] = crafted(floor) || (wall != null && crafted(wall))
        // Kind is chosen in order: lava fluid, any other fluid, crafted floor or cap, else plain,
        // so a crafted block holding fluid counts as fluid.
        room.kind[index] = when {
            !floor.getFluidState().isEmpty() && floor.`is`(LobbyBlocks.LAVA) -> 4
            !floor.getFluidState().isEmpty() -> 3
            room.crafted[index] -> 5
            else -> 2
        }
    }

    // The brighter of block and sky light.
    private fun lightAt(level: C_34399650, pos: C_32594356): Float =
        max(level.m_72389648(C_92766678.f_19924308, pos), level.m_72389648(C_92766678.f_02629467, pos)).toFloat()

    // Adds nothing to a cell's beauty for now.
    private fun caveLook(state: C_15815210, realm: LobbyRealm): Int {
        return 0
    }

    private fun sampleGround(level: C_34399650, survey: LobbySurvey, index: Int, cursor: C_32594356.C_55814880) {
        // The ground grid is 65 by 65 cells spaced 2 blocks apart: index 0 is 64 blocks back on
        // both axes and index 4224 is 64 ahead, so the survey covers a 129-block square.
        val dx = index / 65 - 32
        val dz = index % 65 - 32
        val x = survey.origin.m_32364273() + dx * 2
        val z = survey.origin.m_23514936() + dz * 2
        // Unloaded chunks are skipped.
        val chunkX = LobbySectionPos.blockToSectionCoord(x)
        val chunkZ = LobbySectionPos.blockToSectionCoord(z)
        if (!hasChunk(level, chunkX, chunkZ)) return

        // Both heights are turned into the y of the topmost block itself by subtracting one;
        // ground skips leaves, top does not.
        val ground = groundHeight(level, x, z) - 1
        val top = level.getHeight(LobbyHeightmap.Types.WORLD_SURFACE, x, z) - 1
        survey.ground[index] = ground
        survey.top[index] = top
        // A column whose ground is below the survey's minY gets kind 1 and no block data.
        if (ground < survey.minY) {
            survey.kind[index] = 1
            return
        }

        val state = level.m_77852500(cursor.m_53471696(x, ground, z))
        val canopy = level.m_77852500(cursor.m_53471696(x, top, z))
        survey.block[index] = System.identityHashCode(state.m_41958956())
        // Light from either the ground block or the top block marks the cell lit.
        survey.lit[index] = state.getLightEmission() > 0 || canopy.getLightEmission() > 0
        // A crafted block at the ground or at the top gives kind 5, but only after both fluid
        // checks.
        survey.kind[index] = when {
            !state.getFluidState().isEmpty() && state.`is`(LobbyBlocks.LAVA) -> 4
            !state.getFluidState().isEmpty() -> 3
            crafted(state) -> 5
            crafted(canopy) -> 5
            else -> 2
        }
    }

    // The motion-blocking heightmap counts leaves, so step down through them.
    private fun groundHeight(level: C_34399650, x: Int, z: Int): Int {
        // Steps down one block at a time while the block below is in the LEAVES tag, so tree
        // crowns do not count as ground; the descent stops at y 0.
        var y = level.getHeight(LobbyHeightmap.Types.MOTION_BLOCKING, x, z)
        while (y > 0 && level.m_77852500(C_32594356(x, y - 1, z)).`is`(LobbyBlockTags.LEAVES)) y--
        return y
    }

    /**
     * True for the listed building tags and blocks; the samplers use it to choose kind 5, and
     * sampleRoom also for its crafted flag.
     */
    private fun crafted(state: C_15815210): Boolean =
        state.`is`(LobbyBlockTags.PLANKS) ||
            state.`is`(LobbyBlockTags.STAIRS) ||
            state.`is`(LobbyBlockTags.SLABS) ||
            state.`is`(LobbyBlockTags.WALLS) ||
            state.`is`(LobbyBlockTags.FENCES) ||
            state.`is`(LobbyBlockTags.DOORS) ||
            state.`is`(LobbyBlockTags.TRAPDOORS) ||
            state.`is`(LobbyBlockTags.WOOL) ||
            state.`is`(LobbyBlockTags.BEDS) ||
            state.`is`(LobbyBlocks.BRICKS) ||
            state.`is`(LobbyBlocks.GLASS) ||
            state.`is`(LobbyBlocks.GLASS_PANE) ||
            state.`is`(LobbyBlocks.STONE_BRICKS) ||
            state.`is`(LobbyBlocks.COBBLESTONE) ||
            state.`is`(LobbyBlocks.LANTERN) ||
            state.`is`(LobbyBlocks.TORCH)

    /**
     * busy drops first because the worker's part is over; each path below then finishes, reports,
     * or hands the next stage to a slot or to leaving.
     */
    private fun finishSurvey(job: Surveying, judged: LobbySceneScore.Verdict, surveyed: C_34399650) {
        busy = false
        val client = Minecraft.m_20213497()
        // The level that was left, or the current one.
        val owner = job.source.left ?: client.getLevel()
        val action = job.source.action
        // Rejected verdicts and CHECK actions keep the judged anchor; other captures let pickView
        // choose the configured view among spots that would be kept.
        val verdict = if (judged.rejection != null || action == LobbySpotAction.CHECK) judged
        else pickView(job.source, judged)
        val anchor = verdict.anchor
        val rejection = verdict.rejection
        // Only finish while the surveyed level is still the one being captured.
        if (owner == null || owner !== surveyed ||
            (job.source.left == null && owner !== trackedLevel)
        ) {
            // A result for a level that is no longer current is discarded, unless the job was
            // detached on leave and still belongs to the left level; a manual action goes back to
            // Idle.
            action?.let { spot = LobbySpotState.Idle }
            return
        }

        // An outdoor CEILING rejection restarts as a room survey: detached jobs go back into
        // leaving with busy set, so the next drain finishes them on the worker, and others take
        // the survey slot.
        indoorRetry(owner, job, verdict)?.let { room ->
            report(job.source, job.origin, "outdoor ${rejection?.name}, trying indoors")
            if (job.source.left != null) {
                busy = true
                inFlight = job.source
                leaving = Leaving(owner, room, null)
            } else {
                surveying = room
            }
            action?.let { spot = LobbySpotState.Surveying(it, 0f) }
            return
        }

        // A verdict with no anchor but no rejection is reported as ROOM or SMALL, depending on
        // whether the profile is interior.
        if (rejection != null || anchor == null) {
            report(job.source, job.origin, "rejected ${rejection?.name} (survey ${job.timing.describe()})")
            val reason = rejection ?: if (verdict.profile.interior) LobbySceneScore.Rejection.ROOM
                else LobbySceneScore.Rejection.SMALL
            action?.let {
                spot = LobbySpotState.Done(
                    it,
                    LobbySceneScore.report(
                        verdict.breakdown,
                        reason,
                        false,
                        null,
                        false,
                        profile = verdict.profile,
                        realm = verdict.realm,
                    ),
                    false,
                    reason.reason,
                )
            }
            return
        }

        // weaker means the store would not keep this score at this spot for this world, pack set
        // and realm.
        val weaker = !LobbySceneStore.wouldKeep(
            job.source.world,
            anchor.m_32364273(),
            anchor.m_23514936(),
            verdict.score,
            job.source.stack,
            verdict.realm,
        )
        // An automatic capture that would not be kept is refused before copying.
        if (action == null && weaker) {
            // Automatic captures stop here; a manual one goes on and is later told that it adds an
            // extra scene.
            report(job.source, anchor, "rejected WEAKER (score ${verdict.score})")
            return
        }
        val options = client.f_58088711
        // The copy radius is the render distance capped at 6 chunks, and below 4 the scene is
        // refused; a render distance of 8 gives radius 6 and 13 by 13 queued chunks.
        val radius = min(6, getEffectiveRenderDistance(options))
        if (radius < 4) {
            report(job.source, anchor, "rejected UNLOADED (render distance)")
            action?.let {
                val message = "Raise your render distance to at least 4 chunks"
                spot = LobbySpotState.Done(
                    it,
                    LobbySceneScore.report(
                        verdict.breakdown,
                        LobbySceneScore.Rejection.UNLOADED,
                        true,
                        weaker,
                        false,
                        message,
                        realm = verdict.realm,
                    ),
                    false,
                    message,
                )
            }
            return
        }
        // CHECK ends with a positive report and copies nothing.
        if (action == LobbySpotAction.CHECK) {
            val message = if (weaker) "Good spot. Capturing it adds an extra scene."
                else "Good spot. You can capture it."
            spot = LobbySpotState.Done(
                action,
                LobbySceneScore.report(
                    verdict.breakdown,
                    null,
                    true,
                    weaker,
                    false,
                    realm = verdict.realm,
                ),
                false,
                message,
            )
            return
        }

        // Sections to copy around the anchor.
        val minSection = maxOf(
            owner.getMinSectionY(),
            LobbySectionPos.blockToSectionCoord(anchor.m_62825721() - 16),
        )
        // keptTop is the highest section always kept: an anchor at y 64 gives sections 3 (y 48) to
        // 7 (y 112), clamped to the level; copyStep goes higher only for sections where m_34742482
        // is false.
        val keptTop = minOf(
            owner.getMaxSectionY(),
            LobbySectionPos.blockToSectionCoord(anchor.m_62825721() + 48),
        )
        val copy = Copying(job.source, verdict, anchor, radius, job.timing, minSection, keptTop, weaker)
        action?.let { spot = LobbySpotState.Saving(0f) }
        // Every chunk in a square of side 2 * radius + 1 around the anchor's chunk is queued, row
        // by row.
        val centre = LobbyCompat.chunkOf(anchor)
        for (x in centre.f_77181208 - radius..centre.f_77181208 + radius)
            for (z in centre.f_93738510 - radius..centre.f_93738510 + radius)
                copy.pending.add(C_97313606(x, z))
        // A capture detached on leave goes back to leaving for the worker; otherwise stepCopy runs
        // it on later ticks.
        if (job.source.left != null) {
            busy = true
            inFlight = copy.source
            leaving = Leaving(owner, null, copy)
        } else {
            copying = copy
        }
    }

    // Picks the configured view among the spots that would be kept.
    private fun pickView(source: Source, verdict: LobbySceneScore.Verdict): LobbySceneScore.Verdict {
        // A manual capture accepts any option that has an anchor, automatic ones only options the
        // store would keep.
        val manual = source.action != null
        return LobbySceneScore.choose(verdict, PolyPlusLobbyConfig.lobbyCaptureView) { option ->
            val spot = option.anchor ?: return@choose false
            manual || LobbySceneStore.wouldKeep(
                source.world,
                spot.m_32364273(),
                spot.m_23514936(),
                option.score,
                source.stack,
                option.realm,
            )
        }
    }

    /**
     * Copies under the same STEP_NANOS budget as the survey and reports progress only for a manual
     * action.
     */
    private fun stepCopy(level: C_34399650, job: Copying) {
        val began = LobbyUtil.nanos
        while (LobbyUtil.nanos - began < STEP_NANOS) {
            val chunk = job.chunk
            if (chunk != null) {
                copyStep(level, chunk, job)
                continue
            }
            if (!nextChunk(level, job) && !nextProp(level, job)) break
        }
        job.timing.add(LobbyUtil.nanos - began)
        job.source.action?.let {
            // Copying fills the first 90% of the bar: radius 6 gives a side of 13 and 169 chunks,
            // and 100 still pending give 0.9 * 69 / 169, about 0.37.
            val side = job.radius * 2 + 1
            spot = LobbySpotState.Saving(COPY_SHARE * (side * side - job.pending.size.toFloat()) / (side * side))
        }

        // Done only when no chunk is queued or in progress and props are done; then encoding moves
        // to the worker.
        if (job.pending.isNotEmpty() || job.chunk != null || !propsDone(job)) return
        copying = null
        finishCopy(level, job)
    }

    private fun nextChunk(level: C_34399650, job: Copying): Boolean {
        // Returns false only when the queue is empty; an unloaded chunk is dropped but still
        // returns true, so the copy loop goes on with the next one.
        val position = job.pending.removeFirstOrNull() ?: return false
        // Unloaded chunks are skipped.
        if (!hasChunk(level, position.f_77181208, position.f_93738510)) return true
        val chunk = level.m_42764957().m_63148559(position.f_77181208, position.f_93738510)
        val copy = LobbyChunkCopy(position.f_77181208, position.f_93738510).apply {
            // The biome data is cloned now; sections and block entities follow in copyStep,
            // starting at minSection.
            biomes = chunk.m_17523919().clone()
        }
        job.chunk = chunk
        job.copy = copy
        job.nextSection = job.minSection
        job.blockEntities = null
        job.chunks.add(copy)
        return true
    }

    // No props are copied.
    private fun nextProp(@Suppress("UNUSED_PARAMETER") level: C_34399650, @Suppress("UNUSED_PARAMETER") job: Copying): Boolean = false

    private fun propsDone(job: Copying): Boolean =
        true

    /**
     * One step per call: first one section from nextSection up to the level's top section, then
     * one block entity per call, then the chunk is cleared so nextChunk moves on.
     */
    private fun copyStep(level: C_34399650, chunk: C_14917579, job: Copying) {
        val copy = job.copy ?: return
        job.blockEntities?.let { left ->
            if (left.hasNext()) {
                val entity = left.next()
                // Only block entities inside the copied sections are kept.
                val sectionY = LobbySectionPos.blockToSectionCoord(entity.m_98430793().m_62825721())
                // Only block entities within minSection to topSection, the sections actually
                // copied, are kept, each passed through LobbySnapshot.clean with the source's
                // privacy.
                if (sectionY in job.minSection..job.topSection)
                    copy.blockEntities.add(
                        LobbySnapshot.clean(C_74087615().apply { entity.m_55164141(this) }, job.source.privacy),
                    )
            } else {
                job.chunk = null
                job.copy = null
                job.blockEntities = null
            }
            return
        }
        val sectionY = job.nextSection
        if (sectionY > level.getMaxSectionY()) {
            // Past the level's top section, the block entities are gathered into a list so they
            // can be walked one per call.
            job.blockEntities = chunk.m_00617234().values.toList().iterator()
            return
        }
        // nextSection moves on before the null check, so a missing section is skipped and not
        // retried.
        job.nextSection++
        val section = chunk.m_38475086()[sectionY - level.getMinSectionY()] ?: return
        // Above keptTop a section is left out when m_34742482 reports true; sections up to keptTop
        // are copied regardless.
        if (sectionY > job.keptTop && section.m_34742482()) return
        copy.sections.add(LobbySnapshot.copySection(level, chunk.m_63368859(), sectionY, section))
        // topSection rises to the highest section copied; it bounds the block entities and goes
        // into the scene metadata.
        job.topSection = max(job.topSection, sectionY)
    }

    /**
     * encoder is built here on the main thread because it reads the level; busy is set before the
     * worker starts.
     */
    private fun finishCopy(level: C_34399650, job: Copying) {
        val encode = encoder(level, job)
        busy = true
        inFlight = job.source
        worker.execute(encode)
    }

    // Reads what it needs from the level now, the returned task runs on the worker.
    private fun encoder(level: C_34399650, job: Copying): Runnable {
        // These level values are read on the calling thread and captured, so the worker task needs
        // only them and the copied chunks.
        val anchor = job.anchor
        val clock = LobbyCompat.clockTime(level)
        val biome = level.m_25174963(anchor).f_53376351
        val dimension = dimensionId(level)
        val minY = level.getMinY()
        val height = level.m_98920689()
        return Runnable {
            try {
                val solveBegan = LobbyUtil.nanos
                val stage = LobbyStage.build(
                    LobbyCopyView(job.chunks, minY, height),
                    anchor,
                    job.verdict.profile.interior,
                )
                // Integer division: 2_700_000 ns of solving logs as 2 ms.
                val solveMillis = (LobbyUtil.nanos - solveBegan) / NANOS_PER_MILLI.toLong()
                // No stage means no scene: busy is freed and a manual action gets a NO_STAGE
                // report, posted to the main thread.
                if (stage == null) {
                    landed.add {
                        busy = false
                        report(job.source, anchor, "rejected NO_STAGE (solve ${solveMillis}ms)")
                        job.source.action?.let {
                            spot = LobbySpotState.Done(
                                it,
                                LobbySceneScore.report(
                                    job.verdict.breakdown,
                                    LobbySceneScore.Rejection.NO_STAGE,
                                    true,
                                    job.weaker,
                                    false,
                                    realm = job.verdict.realm,
                                ),
                                false,
                                LobbySceneScore.Rejection.NO_STAGE.reason,
                            )
                        }
                    }
                    return@Runnable
                }

                val encodeBegan = LobbyUtil.nanos
                // LobbyPacks.record gets the pack ids from when the capture started.
                val packs = LobbyPacks.record(job.source.stack)
                val root = LobbySnapshot.encode(
                    job.chunks,
                    LobbySnapshot.Meta(
                        anchor,
                        clock,
                        job.radius,
                        job.minSection,
                        job.topSection,
                        biome,
                        job.source.privacy,
                        stage.toTag(),
                        packs,
                        job.entities,
                        dimension,
                    ),
                )
                // The chunk count is taken before the copies are cleared, for the log line in
                // store.
                val chunkCount = job.chunks.size
                // The copies are not needed once encoded, drop them to free memory.
                job.chunks.clear()
                // The final score adds a fifth of the stage quality to the survey score.
                val outcome = Outcome(
                    root = root,
                    score = job.verdict.score + stage.quality * STAGE_SCORE_WEIGHT,
                    biome = biome,
                    clock = clock,
                    anchor = anchor,
                    solveMillis = solveMillis,
                    packs = packs,
                    points = job.verdict.breakdown?.total,
                    profile = job.verdict.profile,
                    dimension = dimension,
                )
                // Encoded but not yet compressed.
                val encoded = LobbyUtil.nanos
                // With handover requested, the root from m_22421873 is queued for offer before
                // compression; landed keeps order, so offer runs before store on the main thread.
                if (job.source.handOver) {
                    // Hand a copy of the root over in memory on the main thread.
                    val handed = root.m_22421873() as C_74087615
                    val copyMillis = (LobbyUtil.nanos - encoded) / NANOS_PER_MILLI.toLong()
                    val candidate = entry(job.source, outcome, 0L)
                    landed.add { offer(job.source, candidate, handed, copyMillis) }
                }
                val compressBegan = LobbyUtil.nanos
                // Compression happens after the handover is queued, so the in-memory scene is
                // offered without waiting for it.
                val data = LobbySnapshot.compress(root)
                val compressMillis = (LobbyUtil.nanos - compressBegan) / NANOS_PER_MILLI.toLong()
                val encodeMillis = (encoded - encodeBegan) / NANOS_PER_MILLI.toLong()
                // Timings are whole milliseconds; store receives the compressed bytes and frees
                // busy.
                landed.add { store(job, outcome, data, chunkCount, encodeMillis, compressMillis) }
            } catch (error: Throwable) {
                LOBBY_LOGGER.warn("Capture copy failed", error)
                landed.add { busy = false; fail(job.source) }
            }
        }
    }

    /**
     * The size is 0 for the in-memory candidate and the compressed size in store; manual is true
     * only for a CAPTURE action.
     */
    private fun entry(source: Source, outcome: Outcome, bytes: Long): LobbySceneEntry =
        LobbySceneEntry(
            "",
            "",
            source.world,
            source.label,
            outcome.biome,
            outcome.clock,
            outcome.score,
            System.currentTimeMillis(),
            bytes,
            outcome.anchor.m_32364273(),
            outcome.anchor.m_23514936(),
            LobbySnapshot.dataVersion,
            source.origin,
            outcome.packs,
            PartyScene.mcVersion,
            outcome.points,
            source.action == LobbySpotAction.CAPTURE,
            outcome.profile.key,
            y = outcome.anchor.m_62825721(),
            dimension = outcome.dimension,
        )

    // Hands a scene to the lobby in memory before it is stored.
    private fun offer(source: Source, candidate: LobbySceneEntry, root: C_74087615, copyMillis: Long) {
        // Policies are checked again on the main thread, since they may have changed while the
        // worker ran.
        if (blocked(source) != null) return
        // Automatic candidates the store would not keep are not handed over; manual ones skip this
        // check.
        if (!candidate.manual && !LobbySceneStore.wouldKeep(
                source.world,
                candidate.x,
                candidate.z,
                candidate.score,
                source.stack,
                candidate.realm,
            )
        ) return
        // The named entry is what takeRoot matches by id and what steer switches back to.
        val entry = LobbySceneStore.named(candidate)
        keepHandover(entry, root)
        returning?.takeIf { it.world == source.world }?.entry = entry
        report(source, C_32594356(entry.x, 0, entry.z), "handed over in memory as ${entry.id} (copy ${copyMillis}ms)")
    }

    private fun store(
        job: Copying,
        outcome: Outcome,
        data: ByteArray,
        chunkCount: Int,
        encodeMillis: Long,
        compressMillis: Long,
    ) {
        // busy is freed first, so the early returns below still let new captures start.
        busy = false
        val source = job.source
        blocked(source)?.let {
            report(source, outcome.anchor, "rejected ($it)")
            fail(source, it)
            return
        }
        val action = source.action
        // An automatic result that finishes after capture was turned off is dropped; a manual one
        // is still saved.
        if (action == null && frequency() == LobbyCaptureFrequency.OFF) {
            report(source, outcome.anchor, "dropped (automatic capture is off)")
            return
        }
        val entry = entry(source, outcome, data.size.toLong())
        val result = LobbySceneScore.report(
            job.verdict.breakdown,
            null,
            true,
            job.weaker,
            false,
            realm = job.verdict.realm,
        )
        // The callback receives whether the bytes were stored and sets the manual action's Done
        // message from it; the return value says whether the entry was kept.
        val kept = LobbySceneStore.admit(entry, data) { stored ->
            action?.let {
                spot = LobbySpotState.Done(
                    it,
                    result,
                    stored,
                    if (stored) "Saved to your lobby scenes" else "Could not save this scene",
                )
            }
        }
        // A kept scene pushes the next automatic attempt back by CAPTURED_TICKS, restarts rest
        // only for automatic captures, and becomes recent, a session scene if it came from the
        // live connection, and the return target for its world.
        if (kept) {
            wait = frequency().ticks(CAPTURED_TICKS)
            if (action == null) rest = 0
            val stored = LobbySceneStore.named(entry)
            recent = stored
            if (source.connection != null && source.connection === session.get()) sessionScenes.add(stored)
            returning?.takeIf { it.world == source.world }?.entry = stored
        }
        // A manual capture that was not kept ends with a failed Done, replacing whatever the
        // callback set.
        if (!kept && action != null) {
            spot = LobbySpotState.Done(action, result, false, "Could not save this scene")
        }
        // One debug line per result; the size is in whole KB, so 150_000 bytes shows as 146KB.
        val summary = ((if (kept) "kept" else "rejected WEAKER") +
            " score=%.1f biome=%s size=%dKB chunks=%d entities=%d survey[%s] copy[%s] solve=%dms encode=%dms compress=%dms")
            .format(
                Locale.ROOT,
                outcome.score,
                outcome.biome,
                data.size / 1024,
                chunkCount,
                job.entities.size,
                job.surveyTiming.describe(),
                job.timing.describe(),
                outcome.solveMillis,
                encodeMillis,
                compressMillis,
            )
        report(source, outcome.anchor, summary)
    }

    // Why a finished capture may no longer be kept, or null when it may.
    private fun blocked(source: Source): String? {
        // Judged when a capture finishes, since its connection may be gone or a policy may have
        // changed since it started.
        val client = Minecraft.m_20213497()
        val connection = source.connection
        // live is true only while the capture's connection is still the client's current one.
        val live = connection != null && connection === LobbyPacks.connectionOf(client)
        if (connection != null) {
            if (connection === packed.get()) return SERVER_PACK
            if (live && LobbyPacks.serverPackApplied(client)) return SERVER_PACK
        }
        // Local worlds have no address, so only the pack checks apply to them.
        val address = source.address ?: return null
        if (LobbySceneStore.serverChoice(address) == false) return SERVER_TURNED_OFF
        // The policy comes from the live API, else from the one seen in this level while still
        // connected, else from the one remembered for the address.
        val rule = if (live && OneClientServerApi.isConnected) OneClientServerApi.scenePolicy
        else if (live) policy
        else LobbySceneStore.serverPolicy(address)
        return if (LobbySceneStore.serverAllows(address, rule)) null else SERVER_BLOCKS
    }

    private fun report(source: Source, pos: C_32594356, result: String) {
        LOBBY_LOGGER.debug("Capture {} at {}: {}", source.label, pos.toShortString(), result)
    }

    /**
     * Copy state for one scene: pending holds chunk positions still to visit, chunk and copy the
     * chunk in progress, nextSection the next section to read, and blockEntities, once set, the
     * entities of that chunk still to copy.
     */
    private class Copying(
        val source: Source,
        val verdict: LobbySceneScore.Verdict,
        val anchor: C_32594356,
        val radius: Int,
        val surveyTiming: Timing,
        val minSection: Int,
        val keptTop: Int,
        val weaker: Boolean = false,
    ) {
        /**
         * The copy's own timing, logged next to surveyTiming.
         */
        val timing = Timing()
        val chunks = ArrayList<LobbyChunkCopy>()
        val pending = ArrayDeque<C_97313606>()
        var chunk: C_14917579? = null
        var copy: LobbyChunkCopy? = null
        var nextSection = 0
        var blockEntities: Iterator<C_40735137>? = null
        /**
         * Starts at minSection and only grows; the block entity filter and the metadata use it.
         */
        var topSection = minSection
        val entities = C_79370641()
    }

    /** Work left for a level the player has left. */
    private class Leaving(val level: C_34399650, val survey: Surveying?, val copy: Copying?)

    /** Everything the encode worker measured, read into the entry on the main thread. */
    private class Outcome(
        val root: C_74087615,
        val score: Double,
        val biome: String,
        val clock: Long,
        val anchor: C_32594356,
        val solveMillis: Long,
        val packs: List<LobbyScenePack>,
        val points: Int?,
        val profile: LobbySceneScore.Profile,
        val dimension: String,
    )

    /**
     * cursor is the next cell index; judge uses the room verdict when a room is set, otherwise the
     * outdoor survey.
     */
    private class Surveying(
        val source: Source,
        val origin: C_32594356,
        val survey: LobbySurvey?,
        val room: LobbyRoom? = null,
        val timing: Timing = Timing(),
    ) {
        var cursor = 0
        /**
         * 41 * 41 = 1681 room cells or 65 * 65 = 4225 ground cells, matching the index split in
         * sampleRoom and sampleGround.
         */
        val cells: Int get() = if (room != null) 1681 else 4225

        fun judge(): LobbySceneScore.Verdict = room?.let(LobbySceneScore::judgeRoom)
            ?: LobbySceneScore.judge(checkNotNull(survey))
    }

    /**
     * ticks counts add calls: one per stepped tick, or one for a whole run on the worker.
     */
    private class Timing {
        var ticks = 0
        var nanos = 0L
        var maxNanos = 0L
        fun add(elapsed: Long) {
            ticks++; nanos += elapsed; maxNanos = max(maxNanos, elapsed)
        }
        /**
         * Three adds totalling 2_500_000 ns with a worst of 300_000 ns read "3 ticks, 2.50ms
         * total, 300us worst tick".
         */
        fun describe(): String =
            "%d ticks, %.2fms total, %.0fus worst tick".format(
                Locale.ROOT, ticks, nanos / NANOS_PER_MILLI,
                maxNanos / NANOS_PER_MICRO,
            )
    }

    /** Where a capture comes from and how it was started. */
    private class Source(
        val world: String,
        val label: String,
        val origin: String,
        val privacy: LobbyPrivacy,
        val connection: C_05587068?,
        val stack: Set<String>,
        val action: LobbySpotAction? = null,
        val address: String? = null,
    ) {
        /** Set when the finished scene should also be handed over in memory. */
        @Volatile var handOver = false

        /** The level the player left while this capture was running. */
        var left: C_34399650? = null
    }

    /** The scene to switch back to after leaving [world]. */
    private class Return(val world: String, val fallback: LobbySceneEntry?) {
        /**
         * entry is the scene to switch back to, pending stays true until settle runs with all work
         * done, and tried holds the last id a switch succeeded for.
         */
        var entry: LobbySceneEntry? = null
        var pending = true
        var tried: String? = null
    }
}
