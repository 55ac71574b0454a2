package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.DeathScreen
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.nbt.CompoundTag
import net.minecraft.nbt.ListTag
import net.minecraft.network.Connection
import net.minecraft.tags.BlockTags
import net.minecraft.util.Util
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.level.storage.LevelResource
import org.melmevik.polyplus.client.PolyPlusLobbyConfig
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.serverapi.OneClientServerApi
import org.melmevik.polyplus.client.serverapi.ServerApiProtocol
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Watches where the player stands and saves a scene of good spots while they keep playing.
 *
 * The ground around the player is surveyed a bit at a time, spread across ticks. If the place is good
 * enough, the surrounding blocks and entities are copied on the main thread in short steps, then the
 * stage is built and the file is encoded and compressed on a separate background thread.
 */
@Suppress("TooManyFunctions")
object LobbyCapture {

    /** Does the judging, encoding and compressing off the main thread. */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "PolyPlus Lobby Capture").apply {
            // Daemon so it never keeps the game process alive, and low priority so it yields to
            // the render and game threads.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }
    // Background results wait here till the main thread collects them.
    private val landed = ConcurrentLinkedQueue<Runnable>()

    /** True while a capture's work is running off the main thread. */
    @Volatile
    var busy = false
        private set

    private val versions = MutableStateFlow(0)

    /** Counts the changes of [spot], so a view collecting it follows the check's state. */
    val stateVersion: StateFlow<Int> = versions.asStateFlow()

    // State of the manual check or capture, for the UI.
    private var spotState: LobbySpotState by mutableStateOf<LobbySpotState>(LobbySpotState.Idle)
    var spot: LobbySpotState
        get() = spotState
        private set(value) {
            spotState = value
            versions.value++
        }

    // How much each cave block adds to a room's looks.
    private val caveBlocks: Map<Block, Int> by lazy {
        mapOf(
            Blocks.MOSS_BLOCK to 2, Blocks.MOSS_CARPET to 2,
            Blocks.AZALEA to 4, Blocks.FLOWERING_AZALEA to 5,
            Blocks.AZALEA_LEAVES to 2, Blocks.FLOWERING_AZALEA_LEAVES to 3,
            Blocks.CAVE_VINES to 4, Blocks.CAVE_VINES_PLANT to 3,
            Blocks.SPORE_BLOSSOM to 8, Blocks.GLOW_LICHEN to 3,
            Blocks.SMALL_DRIPLEAF to 3, Blocks.BIG_DRIPLEAF to 3, Blocks.BIG_DRIPLEAF_STEM to 2,
            Blocks.HANGING_ROOTS to 2, Blocks.ROOTED_DIRT to 1,
            Blocks.POINTED_DRIPSTONE to 3, Blocks.DRIPSTONE_BLOCK to 1,
            Blocks.AMETHYST_BLOCK to 3, Blocks.BUDDING_AMETHYST to 3,
            Blocks.AMETHYST_CLUSTER to 5, Blocks.LARGE_AMETHYST_BUD to 4,
            Blocks.MEDIUM_AMETHYST_BUD to 3, Blocks.SMALL_AMETHYST_BUD to 2
        )
    }

    // The same for rooms in the Nether.
    private val netherBlocks: Map<Block, Int> by lazy {
        mapOf(
            Blocks.GLOWSTONE to 3, Blocks.SHROOMLIGHT to 3,
            Blocks.CRIMSON_FUNGUS to 3, Blocks.WARPED_FUNGUS to 3,
            Blocks.CRIMSON_ROOTS to 2, Blocks.WARPED_ROOTS to 2, Blocks.NETHER_SPROUTS to 1,
            Blocks.WEEPING_VINES to 3, Blocks.WEEPING_VINES_PLANT to 2,
            Blocks.TWISTING_VINES to 3, Blocks.TWISTING_VINES_PLANT to 2,
            Blocks.SOUL_FIRE to 3, Blocks.CRYING_OBSIDIAN to 2
        )
    }

    private var surveying: Surveying? = null
    private var copying: Copying? = null

    // A survey or copy cut off by leaving the world. Once the level is gone, it is finished on the
    // worker from the level it was reading.
    private class Leaving(val level: ClientLevel, val survey: Surveying?, val copy: Copying?)

    private var leaving: Leaving? = null
    private var trackedLevel: ClientLevel? = null
    private var wait = FIRST_DELAY_TICKS
    private var lastSpot: BlockPos? = null
    private var settled = 0
    private var savePending = false
    private var rest = Int.MAX_VALUE
    private var stalled = 0

    /** This server's capture policy, reset when the level changes. */
    private var policy: ServerApiProtocol.ScenePolicy = ServerApiProtocol.ScenePolicy.UNSET

    // The source whose work is running off the main thread.
    private var inFlight: Source? = null

    /** The scene to show after the player has left the world it was taken in. */
    private class Return(val world: String, val fallback: LobbySceneEntry?) {
        /** The scene captured for this world, or the fallback once nothing is pending any more. */
        var entry: LobbySceneEntry? = null
        var pending = true
        // Remembered so a switch to the same scene is not retried every tick.
        var tried: String? = null
    }

    private var returning: Return? = null

    /** The pause or death screen the current capture was started for, so one pause is not counted twice. */
    private var earlyScreen: Any? = null

    /** The scene kept most recently, used as the fallback when leaving its world. */
    private var recent: LobbySceneEntry? = null

    // A freshly encoded scene handed over in memory, so it can be shown without reading it back from disk.
    @Volatile
    private var handover: Pair<LobbySceneEntry, CompoundTag>? = null

    // The connection whose server resource pack has been applied.
    @Volatile
    private var packed: WeakReference<Connection?> = WeakReference(null)

    // The scenes taken on the current connection, removed again if its server pack gets applied.
    private val sessionScenes = arrayListOf<LobbySceneEntry>()

    // A check or capture asked for by hand while another job holds the slot; started once it is free.
    private var queued: LobbySpotAction? = null

    @JvmStatic
    fun onClientTick() {
        drain()
        steer()
        watchPacks()
        val mc = Minecraft.getInstance()
        val level = mc.level
        val player = mc.player
        // A new level, or none at all, clears every per-level job and counter. returning survives
        // the trip to the menu and is only dropped once a level is entered again.
        if (level != trackedLevel) {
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
            if (level != null) returningReset()
        }
        // The save flag is consumed every tick, before any early return. A save made while the
        // lobby terrain is active or with no player is therefore forgotten, not deferred.
        val justSaved = saved
        saved = false
        // While the lobby terrain is active, do nothing.
        if (level == null || player == null || LobbyScene.terrainActive()) return
        if (sessionPacked(mc)) {
            // The server's resource pack is in use: drop everything taken on this connection.
            abandonSession()
            return
        }
        settled++
        if (rest < Int.MAX_VALUE) rest++
        LobbyCaptureGate.tick(player)
        if (OneClientServerApi.isConnected) policy = OneClientServerApi.scenePolicy
        rememberPolicy(mc)

        // On the pause or death screen a running capture hands its result over in memory.
        val screen = ClientPlatform.currentScreen()
        val pausing = screen is PauseScreen || screen is OneClientPauseScreen
        val dying = screen is DeathScreen
        // On these screens the running job is marked to hand over its result in memory. Leaving
        // the screen clears earlyScreen, so the next pause counts again, and drops any unused
        // handover.
        if (pausing || dying) {
            (copying?.source ?: surveying?.source)?.handOver = true
        } else {
            earlyScreen = null
            if (handover != null) dropHandover()
        }

        // With automatic capture off, only jobs asked for by hand go on.
        if (frequency() == LobbyCaptureFrequency.OFF) {
            if (copying?.source?.action == null) copying = null
            if (surveying?.source?.action == null) surveying = null
        }
        // Only one job is stepped per tick: a copy first, then a survey. Returning even when not
        // paced keeps a new capture from starting beside a job that is waiting.
        copying?.let {
            if (paced(it.source)) guarded { stepCopy(level, it) }
            return
        }
        surveying?.let {
            if (paced(it.source)) guarded { stepSurvey(level, it) }
            return
        }
        if (busy) return
        queued?.let {
            queued = null
            startManual(mc, level, player, it)
            return
        }
        automatic(mc, level, player, screen, pausing, justSaved)
    }

    private fun returningReset() {
        returning = null
    }

    /** Decides whether an automatic capture starts this tick. */
    private fun automatic(mc: Minecraft, level: ClientLevel, player: LocalPlayer, screen: Screen?, pausing: Boolean, justSaved: Boolean) {
        val frequency = frequency()
        if (frequency == LobbyCaptureFrequency.OFF) {
            savePending = false
            return
        }
        if (local(mc)) {
            // In a local world, a capture follows a world save once the player has settled.
            if (justSaved && settled >= SETTLED_TICKS) savePending = true
            // Only the most frequent setting also captures on a timer.
            val timed = frequency == LobbyCaptureFrequency.OFTEN && --wait <= 0
            if ((savePending || timed) && ready(frequency)) {
                savePending = false
                start(mc, level, player, pausing)
            }
            return
        }
        // On a server, pausing starts a capture right away, once per pause screen.
        if (pausing && screen !== earlyScreen && ready(frequency)) {
            earlyScreen = screen
            start(mc, level, player, true)
            return
        }
        if (--wait > 0) return
        if (!ready(frequency)) {
            wait = CALM_WAIT_TICKS
            return
        }
        start(mc, level, player, false)
    }

    /** The capture frequency from the config. */
    private fun frequency(): LobbyCaptureFrequency = PolyPlusLobbyConfig.lobbyCaptureFrequency

    /** Whether enough time has passed since the last automatic capture was kept. */
    private fun rested(frequency: LobbyCaptureFrequency): Boolean =
        frequency != LobbyCaptureFrequency.OFF && rest >= frequency.restTicks

    /** Rested, and the game is calm enough to start. */
    private fun ready(frequency: LobbyCaptureFrequency): Boolean =
        rested(frequency) && LobbyCaptureGate.calm

    /**
     * Whether a step may run this tick. An automatic job waits while the game is busy, and is
     * abandoned if that lasts too long.
     */
    private fun paced(source: Source): Boolean {
        // Manual jobs ignore calm. An automatic one counts stalled ticks and is dropped after
        // MAX_STALL_TICKS (600, 30 seconds at 20 ticks per second).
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
        return LobbyCaptureGate.spread()
    }

    /** Set when the world was saved; read on the next tick. */
    @Volatile
    private var saved = false

    @JvmStatic
    fun onWorldSaved() {
        saved = true
    }

    /**
     * Whether the server resource pack of the current connection has been applied. A new connection
     * starts a new session with no scenes of its own yet.
     */
    private fun sessionPacked(mc: Minecraft): Boolean {
        // A new connection clears the session scenes. packed is kept weakly and compared by
        // identity, so once a pack was applied that connection stays marked even if the pack is
        // later removed.
        val connection = LobbyPacks.connectionOf(mc)
        if (connection != null && connection != session.get()) {
            session = WeakReference(connection)
            sessionScenes.clear()
        }
        val current = session.get() ?: return false
        if (LobbyPacks.serverPackApplied(mc)) packed = WeakReference(current)
        return packed.get() === current
    }

    // The connection the session scenes were taken on.
    private var session: WeakReference<Connection?> = WeakReference(null)

    private fun abandonSession() {
        progressAction()?.let {
            spot = LobbySpotState.Blocked(it, SERVER_PACK)
        }
        queued = null
        surveying = null
        copying = null
        recent = null
        returning = null
        dropHandover()
        for (scene in sessionScenes) LobbySceneStore.delete(scene)
        sessionScenes.clear()
    }

    /**
     * When the resource packs change, reloads the scene on screen if it is a party scene or one of
     * the player's own scenes that the store now finds a problem with.
     */
    private fun watchPacks() {
        if (!LobbyPacks.changed()) return
        val id = LobbyScene.currentId ?: return
        val own = LobbySceneStore.scenes.firstOrNull { it.id == id }
        // Only a party scene, or one of the player's own scenes the store now flags, is reloaded.
        if (!id.startsWith("party:") && own?.let { LobbySceneStore.problem(it) } == null) return
        LobbyScene.reload()
    }

    private fun start(mc: Minecraft, level: ClientLevel, player: LocalPlayer, handOver: Boolean) {
        begin(mc, level, LobbyCompat.feet(player), player.onGround(), player.isVehicle || player.isPassenger)
        if (handOver) surveying?.source?.handOver = true
    }

    private fun local(mc: Minecraft): Boolean = mc.hasSingleplayerServer()

    /** The scene to show after leaving a world, if one was captured there. */
    fun returnEntry(): LobbySceneEntry? = returning?.entry

    /** Takes the scene handed over in memory, if it is the one with this id. */
    @Synchronized
    fun takeRoot(id: String): CompoundTag? {
        // The handover is one-shot: taking it clears it, and a different id leaves it in place.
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
    private fun keepHandover(entry: LobbySceneEntry, root: CompoundTag) {
        handover = entry to root
    }

    /** Switches the lobby to the scene to return to, unless another choice takes precedence. */
    private fun steer() {
        val back = returning ?: return
        val entry = back.entry
        if (entry == null) {
            // With nothing captured, the return is kept until settle has given up waiting.
            if (!back.pending) returning = null
        } else if (LobbySceneStore.mode == SceneMode.PICK && LobbySceneStore.pinned != null) {
            returning = null
        } else if (LobbySceneStore.mode == SceneMode.FOLLOW_SERVER && LobbySceneStore.serverScene(back.world) != null) {
            returning = null
        } else if (PartyScene.followed() != null) {
            returning = null
        } else if (LobbyScene.currentId == entry.id) {
            if (!back.pending) returning = null
        } else if (back.tried != entry.id && LobbyScene.phase == LobbyScene.Phase.READY) {
            // tried stops a switch to the same entry from repeating every tick, until another
            // entry replaces it.
            if (LobbyScene.switchTo(entry)) back.tried = entry.id
        }
    }

    /** Once nothing is running any more, the return falls back to the scene taken earlier. */
    private fun settle() {
        val back = returning ?: return
        // The fallback is applied only once no work can still deliver a scene for this world.
        // Otherwise a fresh capture landing later would be hidden by the older scene.
        if (back.pending && !busy && copying == null && surveying == null && leaving == null) {
            back.pending = false
            if (back.entry == null) back.entry = back.fallback
        }
    }

    @JvmStatic
    fun onLeave() {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return
        val player = mc.player ?: return
        // A leave right after joining, or while the lobby terrain is showing, is ignored. settled
        // is reset so the same leave is not handled twice.
        if (level != trackedLevel || settled < SETTLED_TICKS || LobbyScene.terrainActive()) return
        settled = 0
        val source = source(mc)
        if (source == null) {
            returning = null
            return
        }
        // The scene taken most recently in this world is the fallback to return to.
        val recentEntry = recent
        val entry = recentEntry?.takeIf { it.world == source.world }
        returning = Return(source.world, entry)
        LobbySceneStore.recordLeave(source.world)
        val flight = inFlight
        if (flight != null) {
            // Work already off the main thread hands its result over and remembers the level left.
            flight.handOver = true
            flight.left = level
        }
        // Leaving is a chance to capture the spot the player is standing on. This only happens
        // when nothing else is running and the automatic rest has passed.
        if (copying == null && surveying == null && !busy && rested(frequency())) {
            begin(mc, level, LobbyCompat.feet(player), player.onGround(), player.isVehicle || player.isPassenger)
        }
        // A survey or copy still on the main thread is cut off and finished once the level is gone.
        val survey = surveying
        val copy = copying
        val owner = copy?.source ?: survey?.source
        if (owner != null) {
            surveying = null
            copying = null
            owner.handOver = true
            owner.left = level
            busy = true
            inFlight = owner
            leaving = Leaving(level, survey, copy)
        }
        settle()
    }

    @JvmStatic
    fun drain() {
        while (true) {
            // Runs worker results on the main thread. A failing task is guarded so the remaining
            // ones still run.
            val task = landed.poll() ?: break
            guarded { task.run() }
        }
        leaving?.let {
            // A cut-off job waits until the level it read has really gone before it is finished on
            // the worker.
            if (Minecraft.getInstance().level !== it.level) {
                leaving = null
                finishDetached(it)
            }
        }
        // inFlight is cleared only once no worker job is left.
        if (!busy) inFlight = null
        settle()
    }

    /** Finishes a cut off capture on the worker. */
    private fun finishDetached(left: Leaving) {
        // On the worker, the copy is finished and then encoded, or the survey is run to the end.
        // Any failure lands as a failed capture that clears busy.
        val source = left.copy?.source ?: left.survey?.source ?: return
        worker.execute {
            try {
                left.copy?.let {
                    copyAll(left.level, it)
                    encoder(left.level, it).run()
                }
                left.survey?.let { landed.add(surveyAll(left.level, it)) }
            } catch (t: Throwable) {
                LOBBY_LOGGER.warn("Capture after leaving failed", t)
                landed.add(Runnable {
                    busy = false
                    fail(source)
                })
            }
        }
    }

    private fun surveyAll(level: ClientLevel, job: Surveying): Runnable {
        val start = Util.getNanos()
        val cursor = BlockPos.MutableBlockPos()
        // Samples every remaining cell at once, with no time budget.
        while (job.cursor < job.cells) sample(level, job, job.cursor++, cursor)
        var verdict = job.judge()
        // An outdoor survey rejected for a ceiling is retried as a room.
        val room = indoorRetry(level, job, verdict)
        if (room != null) {
            while (room.cursor < room.cells) sample(level, room, room.cursor++, cursor)
            verdict = room.judge()
        }
        job.timing.add(Util.getNanos() - start)
        val finished = room ?: job
        return Runnable { finishSurvey(finished, verdict, level) }
    }

    private fun copyAll(level: ClientLevel, job: Copying) {
        val start = Util.getNanos()
        while (true) {
            val current = job.chunk
            if (current != null) {
                copyStep(level, current, job)
            } else if (!nextChunk(level, job) && !nextProp(level, job)) break
        }
        job.timing.add(Util.getNanos() - start)
    }

    /**
     * Runs a step and gives up cleanly if it throws, so a failing capture never breaks the tick.
     */
    private inline fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            LOBBY_LOGGER.warn("Capture step failed", t)
            progressAction()?.let {
                spot = LobbySpotState.Blocked(it, FAILED)
            }
            surveying = null
            copying = null
            busy = false
        }
    }

    /** Remembers the current server's capture policy while the server api is connected. */
    private fun rememberPolicy(mc: Minecraft) {
        val address = mc.currentServer?.ip ?: return
        if (OneClientServerApi.isConnected) LobbySceneStore.rememberServerPolicy(address, OneClientServerApi.scenePolicy)
    }

    // Starts an automatic survey at the player's feet if they have moved far enough and stand on the ground.
    private fun begin(mc: Minecraft, level: ClientLevel, feet: BlockPos, grounded: Boolean, riding: Boolean) {
        // wait is reset on every attempt, even one that goes no further, so a spot is not retried
        // every tick.
        wait = frequency().ticks(RETRY_TICKS)
        val found = source(mc) ?: return
        val last = lastSpot
        // Only horizontal distance counts, and the first spot always qualifies. Moving from (0, 0)
        // to (20, 15) is 25 blocks, which is enough; moving to (16, 16) is about 22.6, which is
        // not.
        val moved = if (last == null) Double.MAX_VALUE
            else hypot((last.x - feet.x).toDouble(), (last.z - feet.z).toDouble())
        if (moved < MOVED_BLOCKS || !grounded || riding) return
        // The spot is remembered before the early check, so a rejected position is not surveyed
        // again until the player moves 24 blocks.
        lastSpot = feet
        early(level, feet)?.let { rejected ->
            report(found, feet, "rejected ${rejected.name}")
            return
        }
        surveying = surveyAt(level, found, feet)
        stalled = 0
        report(found, feet, "started")
    }

    @Suppress("LongParameterList")
    private fun source(mc: Minecraft, action: LobbySpotAction? = null): Source? {
        if (!LobbySceneStore.captureEnabled) return null
        if (sessionPacked(mc)) return null
        val connection = session.get()
        val stack = LobbyPacks.activeIds().toSet()
        val local = mc.singleplayerServer
        if (mc.hasSingleplayerServer() && local != null) {
            // Local worlds are keyed by folder name, falling back to the level name when the path
            // has no file name.
            val folder = local.getWorldPath(LevelResource.ROOT).normalize().fileName?.toString()
                ?: local.worldData.levelName
            return Source(
                world = "world:$folder",
                label = local.worldData.levelName,
                origin = "world",
                privacy = LobbyPrivacy.OWN_WORLD,
                connection = connection,
                stack = stack,
                action = action
            )
        }
        val data = mc.currentServer ?: return null
        // The live policy is used while connected to the server api, the one remembered this level
        // otherwise.
        val live = if (OneClientServerApi.isConnected) OneClientServerApi.scenePolicy else policy
        if (!LobbySceneStore.serverAllows(data.ip, live)) return null
        return Source(
            world = LobbySceneStore.worldKey(data.ip),
            label = data.name,
            origin = "server",
            privacy = LobbyPrivacy.SERVER,
            address = data.ip,
            connection = connection,
            stack = stack,
            action = action
        )
    }

    /** Whether the spot buttons may be offered, and why not when they may not. */
    fun spotAccess(): LobbySpotAccess {
        val mc = Minecraft.getInstance()
        if (mc.level == null || mc.player == null) return LobbySpotAccess.Hidden("Join a world first")
        if (LobbyScene.terrainActive()) return LobbySpotAccess.Hidden("Scene capture is not available here")
        if (!LobbySceneStore.captureEnabled) return LobbySpotAccess.Hidden("Scene capture is turned off")
        if (local(mc)) return LobbySpotAccess.Ready
        val data = mc.currentServer ?: return LobbySpotAccess.Hidden("Scene capture is not available here")
        val live = if (OneClientServerApi.isConnected) OneClientServerApi.scenePolicy else policy
        // A live DENY is reported as the server's block before the player's own choice for that
        // server is considered.
        if (live == ServerApiProtocol.ScenePolicy.DENY) return LobbySpotAccess.Blocked(SERVER_BLOCKS)
        if (LobbySceneStore.serverChoice(data.ip) == false) return LobbySpotAccess.Blocked(SERVER_TURNED_OFF)
        if (!LobbySceneStore.serverAllows(data.ip, live)) return LobbySpotAccess.Blocked(SERVER_BLOCKS)
        // Blocked while this connection's server pack is applied, or was applied earlier.
        val connection = LobbyPacks.connectionOf(mc)
        // The connection stays blocked while its pack is applied, and also after, because it was
        // applied earlier.
        val blocked = LobbyPacks.serverPackApplied(mc) || (connection != null && packed.get() === connection)
        if (blocked) return LobbySpotAccess.Blocked(SERVER_PACK)
        return LobbySpotAccess.Ready
    }

    /** Judges the current position without saving anything. */
    fun checkSpot() = request(LobbySpotAction.CHECK)

    /** Judges the current position and saves it when it is good enough, even if weaker than scenes already kept. */
    fun captureSpot() = request(LobbySpotAction.CAPTURE)

    /** The action of the manual job in progress, if any. */
    private fun progressAction(): LobbySpotAction? =
        when (val current = spot) {
            is LobbySpotState.Waiting -> current.action
            is LobbySpotState.Surveying -> current.action
            is LobbySpotState.Saving -> LobbySpotAction.CAPTURE
            else -> null
        }

    private fun request(action: LobbySpotAction) {
        // One job at a time.
        if (progressAction() != null) return
        when (val ready = spotAccess()) {
            is LobbySpotAccess.Hidden -> spot = LobbySpotState.Blocked(action, ready.reason)
            is LobbySpotAccess.Blocked -> spot = LobbySpotState.Blocked(action, ready.reason)
            LobbySpotAccess.Ready -> {
                val mc = Minecraft.getInstance()
                val level = mc.level ?: return
                val player = mc.player ?: return
                // An automatic survey is replaced; anything else is waited for.
                if (surveying?.source?.action == null) surveying = null
                if (copying == null && !busy && surveying == null) {
                    startManual(mc, level, player, action)
                } else {
                    queued = action
                    spot = LobbySpotState.Waiting(action)
                }
            }
        }
    }

    private fun startManual(mc: Minecraft, level: ClientLevel, player: LocalPlayer, action: LobbySpotAction) {
        val found = source(mc, action)
        if (found == null) {
            val reason = when (val ready = spotAccess()) {
                is LobbySpotAccess.Blocked -> ready.reason
                is LobbySpotAccess.Hidden -> ready.reason
                // spotAccess said Ready but no source could be built, so this is reported as the
                // server blocking capture.
                LobbySpotAccess.Ready -> SERVER_BLOCKS
            }
            spot = LobbySpotState.Blocked(action, reason)
            return
        }
        if (player.isVehicle || player.isPassenger) {
            spot = LobbySpotState.Blocked(action, "Get off what you are riding first")
            return
        }
        if (!player.onGround()) {
            spot = LobbySpotState.Blocked(action, "Stand on the ground first")
            return
        }
        val feet = LobbyCompat.feet(player)
        lastSpot = feet
        early(level, feet)?.let { rejected ->
            report(found, feet, "rejected ${rejected.name}")
            // A ROOF rejection is reported under the Nether cave profile, so the report shows a
            // Nether room.
            val result = if (rejected == LobbySceneScore.Rejection.ROOF) {
                LobbySceneScore.report(
                    breakdown = null,
                    rejection = rejected,
                    surveyPassed = false,
                    weaker = null,
                    weakerBlocks = false,
                    profile = LobbySceneScore.Profile.CAVE,
                    realm = LobbyRealm.NETHER
                )
            } else {
                LobbySceneScore.report(
                    breakdown = null,
                    rejection = rejected,
                    surveyPassed = false,
                    weaker = null,
                    weakerBlocks = false
                )
            }
            spot = LobbySpotState.Done(
                action,
                result,
                saved = false,
                message = rejected.reason
            )
            return
        }
        surveying = surveyAt(level, found, feet)
        stalled = 0
        spot = LobbySpotState.Surveying(action, 0f)
        report(found, feet, "started by hand")
    }

    private fun fail(source: Source, message: String = FAILED) {
        source.action?.let { spot = LobbySpotState.Blocked(it, message) }
    }

    private fun dimensionId(level: ClientLevel): String = level.dimension().identifier().toString()

    private fun realmOf(level: ClientLevel): LobbyRealm = LobbyRealm.of(dimensionId(level))

    /** Rejections known from the dimension and height alone, before any survey samples. */
    private fun early(level: ClientLevel, feet: BlockPos): LobbySceneScore.Rejection? {
        val dimension = dimensionId(level)
        val realm = LobbyRealm.of(dimension)
        if (realm == LobbyRealm.OVERWORLD) {
            val environment = level.dimensionType()
            // An overworld-type dimension with a ceiling, no sky light or fixed time is refused.
            // Any other dimension must come from the minecraft namespace.
            if (environment.hasCeiling() || !environment.hasSkyLight() || environment.hasFixedTime()) {
                return LobbySceneScore.Rejection.DIMENSION
            }
        } else if (!dimension.startsWith(VANILLA_NAMESPACE)) {
            return LobbySceneScore.Rejection.DIMENSION
        }
        // Above the Nether roof.
        if (realm == LobbyRealm.NETHER && feet.y > 127) return LobbySceneScore.Rejection.ROOF
        return null
    }

    // The Nether and dark spots outside the End are surveyed as rooms, the rest as open ground.
    private fun surveyAt(level: ClientLevel, source: Source, feet: BlockPos): Surveying {
        val realm = realmOf(level)
        if (realm == LobbyRealm.NETHER) return roomSurvey(level, source, feet)
        val darkByLight =
            realm != LobbyRealm.END && level.getBrightness(LightLayer.SKY, feet) < MIN_SKY_LIGHT
        if (darkByLight) return roomSurvey(level, source, feet)
        return Surveying(source, feet, LobbySurvey(feet, level.minY, realm))
    }

    private fun roomSurvey(level: ClientLevel, source: Source, feet: BlockPos, timing: Timing = Timing()): Surveying =
        Surveying(source, feet, null, LobbyRoom(feet, biomeAt(level, feet), realmOf(level)), timing)

    /** A room survey at the same spot when an outdoor survey was rejected for a ceiling. */
    private fun indoorRetry(level: ClientLevel, job: Surveying, verdict: LobbySceneScore.Verdict): Surveying? =
        if (job.room == null && verdict.rejection == LobbySceneScore.Rejection.CEILING) {
            roomSurvey(level, job.source, job.origin, job.timing)
        } else {
            null
        }

    private fun biomeAt(level: ClientLevel, pos: BlockPos): String =
        level.getBiome(pos).unwrapKey().map { it.identifier().toString() }.orElse(BIOME_NAME_FALLBACK)

    private fun stepSurvey(level: ClientLevel, job: Surveying) {
        val start = Util.getNanos()
        val cursor = BlockPos.MutableBlockPos()
        while (job.cursor < job.cells && Util.getNanos() - start < STEP_NANOS) {
            sample(level, job, job.cursor++, cursor)
        }
        job.timing.add(Util.getNanos() - start)
        job.source.action?.let { spot = LobbySpotState.Surveying(it, job.cursor.toFloat() / job.cells) }
        if (job.cursor < job.cells) return

        // All cells are sampled; the judging runs on the worker.
        surveying = null
        busy = true
        inFlight = job.source
        worker.execute {
            val verdict = try {
                job.judge()
            } catch (t: Throwable) {
                LOBBY_LOGGER.warn("Capture survey failed", t)
                landed.add(Runnable {
                    busy = false
                    fail(job.source)
                })
                return@execute
            }
            landed.add(Runnable { finishSurvey(job, verdict, level) })
        }
    }

    private fun sample(level: ClientLevel, job: Surveying, index: Int, cursor: BlockPos.MutableBlockPos) {
        val room = job.room
        if (room != null) {
            sampleRoom(level, room, index, cursor)
        } else {
            sampleGround(level, checkNotNull(job.survey), index, cursor)
        }
    }

    // Nothing to collide with and no fluid.
    private fun passable(level: ClientLevel, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        return state.getCollisionShape(level, pos).isEmpty && state.fluidState.isEmpty
    }

    // 41x41 cells, one block apart, around the room's origin.
    @Suppress("ReturnCount")
    private fun sampleRoom(level: ClientLevel, room: LobbyRoom, index: Int, cursor: BlockPos.MutableBlockPos) {
        // Maps the index to a 41 by 41 grid, one block apart and centred on the origin. Index 0 is
        // (x-20, z-20), index 1680 is (x+20, z+20), and index 41 starts the second row at (x-19,
        // z-20).
        val x = room.origin.x + index / 41 - 20
        val z = room.origin.z + index % 41 - 20
        // Cells in unloaded chunks keep their default values.
        if (!level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) return
        var y = room.origin.y
        // From an open cell it steps down to the floor, at most six blocks. If there is still air
        // below, the cell is marked kind 6 and nothing else is stored.
        if (passable(level, cursor.set(x, y, z))) {
            // Step down to the floor, at most six blocks.
            var drop = 0
            // Stops one block above minY so that y - 1 never reads below the level.
            while (drop < 6 && y - 1 > level.minY) {
                if (!passable(level, cursor.set(x, y - 1, z))) break
                y--
                drop++
            }
            if (passable(level, cursor.set(x, y - 1, z))) {
                room.kind[index] = 6
                return
            }
        } else {
            // From a solid cell it climbs at most three blocks. If still solid, kind 6 is stored
            // together with the blocking block's identity, crafted flag, light and looks.
            val spire = level.getBlockState(cursor.set(x, y, z))
            // Climb up to three blocks to find open space above.
            var height = 0
            while (height < 3 && !passable(level, cursor.set(x, y, z))) {
                height++
                y++
            }
            if (!passable(level, cursor.set(x, y, z))) {
                room.kind[index] = 6
                room.block[index] = System.identityHashCode(spire.block)
                room.crafted[index] = crafted(spire)
                room.lit[index] = spire.lightEmission > 0
                room.beauty[index] = caveLook(spire, room.realm)
                return
            }
        }
        val floor = level.getBlockState(cursor.set(x, y - 1, z))
        var beauty = caveLook(floor, room.realm)
        var lit = floor.lightEmission > 0
        // Open space above the floor, up to 16 blocks.
        var head = 0
        while (head < 16) {
            if (!passable(level, cursor.set(x, y + head, z))) break
            val inside = level.getBlockState(cursor)
            beauty += caveLook(inside, room.realm)
            if (inside.lightEmission > 0) lit = true
            head++
        }
        // A ceiling exists only when solid was hit within 16 blocks; a column open for all 16 has
        // none.
        val ceiling: BlockState? = if (head < 16) level.getBlockState(cursor.set(x, y + head, z)) else null
        if (ceiling != null) {
            beauty += caveLook(ceiling, room.realm)
            if (ceiling.lightEmission > 0) lit = true
        }
        room.floor[index] = y
        room.headroom[index] = head
        room.block[index] = System.identityHashCode(floor.block)
        room.crown[index] = ceiling?.let { System.identityHashCode(it.block) } ?: 0
        // Light averaged between the floor and the top of the open space.
        val beneath = lightAt(level, cursor.set(x, y, z))
        // With no headroom, the top reading falls back to the floor cell itself. The two readings
        // are averaged, so 12 and 4 give 8.
        val above = lightAt(level, cursor.set(x, y + (head - 1).coerceAtLeast(0), z))
        room.light[index] = (beneath + above) / 2f
        room.lit[index] = lit
        room.beauty[index] = beauty
        room.crafted[index] = crafted(floor) || ceiling?.let { crafted(it) } == true
        // These kind codes match the ground survey: 4 is lava, 3 is any other fluid, 5 is
        // player-placed, and 2 is plain.
        room.kind[index] = when {
            !floor.fluidState.isEmpty && floor.`is`(Blocks.LAVA) -> 4
            !floor.fluidState.isEmpty -> 3
            room.crafted[index] -> 5
            else -> 2
        }
    }

    // The brighter of block and sky light.
    private fun lightAt(level: ClientLevel, pos: BlockPos): Float =
        maxOf(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos)).toFloat()

    private fun caveLook(state: BlockState, realm: LobbyRealm): Int =
        (if (realm == LobbyRealm.NETHER) netherBlocks else caveBlocks)[state.block] ?: 0

    // 65x65 cells, two blocks apart, around the survey's origin.
    private fun sampleGround(level: ClientLevel, survey: LobbySurvey, index: Int, cursor: BlockPos.MutableBlockPos) {
        // Maps the index to a 65 by 65 grid, two blocks apart and centred on the origin. Index 0
        // is (x-64, z-64), index 4224 is (x+64, z+64), so the survey spans 129 blocks on each
        // side.
        val x = survey.origin.x + (index / 65 - 32) * 2
        val z = survey.origin.z + (index % 65 - 32) * 2

        // Cells in unloaded chunks are left unsampled.
        if (!level.hasChunk(SectionPos.blockToSectionCoord(x), SectionPos.blockToSectionCoord(z))) return

        // Heightmaps return the first free y, hence the -1. The ground ignores leaves, while top
        // includes them, so top sits at the tree canopy where there is one.
        val ground = groundHeight(level, x, z) - 1
        val ceiling = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1
        survey.ground[index] = ground
        survey.top[index] = ceiling
        // A column whose ground lies below the level is marked kind 1 and gets no block data.
        if (ground < survey.minY) {
            survey.kind[index] = 1
            return
        }
        val state = level.getBlockState(cursor.set(x, ground, z))
        val above = level.getBlockState(cursor.set(x, ceiling, z))
        survey.block[index] = System.identityHashCode(state.block)
        survey.lit[index] = state.lightEmission > 0 || above.lightEmission > 0
        survey.kind[index] = when {
            !state.fluidState.isEmpty && state.`is`(Blocks.LAVA) -> 4
            !state.fluidState.isEmpty -> 3
            crafted(state) || crafted(above) -> 5
            else -> 2
        }
    }

    private fun groundHeight(level: ClientLevel, x: Int, z: Int): Int =
        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)

    // Blocks that are placed by players rather than generated.
    private fun crafted(state: BlockState): Boolean =
        state.`is`(BlockTags.PLANKS) || state.`is`(BlockTags.STAIRS) || state.`is`(BlockTags.SLABS) ||
                state.`is`(BlockTags.WALLS) || state.`is`(BlockTags.FENCES) ||
                state.`is`(BlockTags.DOORS) || state.`is`(BlockTags.TRAPDOORS) ||
                state.`is`(BlockTags.WOOL) || state.`is`(BlockTags.BEDS) ||
                state.`is`(Blocks.BRICKS) || state.`is`(Blocks.GLASS) ||
                state.`is`(Blocks.GLASS_PANE) || state.`is`(Blocks.STONE_BRICKS) ||
                state.`is`(Blocks.COBBLESTONE) || state.`is`(Blocks.LANTERN) ||
                state.`is`(Blocks.TORCH)

    private fun finishSurvey(job: Surveying, judged: LobbySceneScore.Verdict, surveyed: ClientLevel) {
        busy = false
        val mc = Minecraft.getInstance()
        // A survey finished after leaving still uses the level it read.
        val left = job.source.left
        val level = left ?: mc.level
        var verdict = judged
        val manual = job.source.action
        // View picking is skipped for a check, so a check reports the survey's own anchor.
        if (verdict.rejection == null && manual != LobbySpotAction.CHECK) {
            verdict = pickView(job.source, verdict)
        }
        val anchor = verdict.anchor
        val rejection = verdict.rejection
        // The level the survey read is gone, or was left without handing the job over.
        if (level == null || level !== surveyed || left == null && level !== trackedLevel) {
            if (manual != null) spot = LobbySpotState.Idle
            return
        }
        // The worker's judge does no indoor retry, so an outdoor survey rejected for a ceiling is
        // re-queued here as a room survey. A detached job's room survey has already been run by
        // surveyAll, so it returns null here.
        indoorRetry(level, job, verdict)?.let { indoor ->
            report(job.source, job.origin, "outdoor ${rejection?.name}, trying indoors")
            if (left != null) {
                busy = true
                inFlight = job.source
                leaving = Leaving(left, indoor, null)
            } else {
                surveying = indoor
            }
            manual?.let { spot = LobbySpotState.Surveying(it, 0f) }
            return
        }
        if (rejection != null || anchor == null) {
            report(job.source, job.origin, "rejected ${rejection?.name} (survey ${job.timing.describe()})")
            if (manual != null) {
                // With no rejection but no anchor, the reason is ROOM for interior profiles and
                // SMALL otherwise.
                val reason = rejection ?: if (verdict.profile.interior) {
                    LobbySceneScore.Rejection.ROOM
                } else {
                    LobbySceneScore.Rejection.SMALL
                }
                spot = LobbySpotState.Done(
                    manual,
                    LobbySceneScore.report(
                        verdict.breakdown,
                        reason,
                        surveyPassed = false,
                        weaker = null,
                        weakerBlocks = false,
                        profile = verdict.profile,
                        realm = verdict.realm
                    ),
                    saved = false,
                    message = reason.reason
                )
            }
            return
        }

        val weaker = !LobbySceneStore.wouldKeep(
            job.source.world,
            anchor.x,
            anchor.z,
            verdict.score,
            job.source.stack,
            verdict.realm
        )
        // An automatic capture weaker than the kept scenes is dropped here. A manual one continues
        // with weaker noted.
        if (manual == null && weaker) {
            report(job.source, anchor, "rejected WEAKER (score ${verdict.score})")
            return
        }
        // Copy radius in chunks, at most six and never beyond the render distance.
        val radius = min(6, mc.options.effectiveRenderDistance)
        if (radius < 4) {
            report(job.source, anchor, "rejected UNLOADED (render distance)")
            manual?.let {
                val reason = "Raise your render distance to at least 4 chunks"
                spot = LobbySpotState.Done(
                    it,
                    LobbySceneScore.report(
                        verdict.breakdown,
                        LobbySceneScore.Rejection.UNLOADED,
                        surveyPassed = true,
                        weaker = weaker,
                        weakerBlocks = false,
                        reason = reason,
                        realm = verdict.realm
                    ),
                    saved = false,
                    message = reason
                )
            }
            return
        }

        if (manual == LobbySpotAction.CHECK) {
            val reason = if (weaker) {
                "Good spot. Capturing it adds an extra scene."
            } else {
                "Good spot. You can capture it."
            }
            spot = LobbySpotState.Done(
                manual,
                LobbySceneScore.report(
                    verdict.breakdown,
                    null,
                    surveyPassed = true,
                    weaker = weaker,
                    weakerBlocks = false,
                    realm = verdict.realm
                ),
                saved = false,
                message = reason
            )
            return
        }
        val copy = Copying(
            job.source,
            verdict,
            anchor,
            radius,
            job.timing,
            max(level.minSectionY, SectionPos.blockToSectionCoord(anchor.y - 16)),
            min(level.maxSectionY, SectionPos.blockToSectionCoord(anchor.y + 48)),
            weaker
        )
        if (manual != null) spot = LobbySpotState.Saving(0f)

        val center = LobbyCompat.chunkOf(anchor)
        for (cx in center.x() - radius..center.x() + radius) {
            for (cz in center.z() - radius..center.z() + radius) copy.pending.add(ChunkPos(cx, cz))
        }
        // A capture for a level the player has left is not stepped on ticks. It goes back through
        // leaving, and drain hands it to the worker once the level is gone.
        if (left != null) {
            busy = true
            inFlight = copy.source
            leaving = Leaving(left, null, copy)
        } else {
            copying = copy
        }
    }

    // Chooses the view per the config; automatic captures only consider views the store would keep.
    private fun pickView(source: Source, verdict: LobbySceneScore.Verdict): LobbySceneScore.Verdict {
        val manual = source.action != null
        val configured = PolyPlusLobbyConfig.lobbyCaptureView
        return LobbySceneScore.choose(verdict, configured) { candidate ->
            val pos = candidate.anchor ?: return@choose false
            manual || LobbySceneStore.wouldKeep(source.world, pos.x, pos.z, candidate.score, source.stack, candidate.realm)
        }
    }

    private fun stepCopy(level: ClientLevel, job: Copying) {
        val start = Util.getNanos()
        // Each step runs for at most STEP_NANOS. The budget is checked before each unit of work,
        // so one section or entity may run a little past it.
        while (Util.getNanos() - start < STEP_NANOS) {
            val chunk = job.chunk
            if (chunk != null) {
                copyStep(level, chunk, job)
                continue
            }
            if (!nextChunk(level, job) && !nextProp(level, job)) break
        }
        job.timing.add(Util.getNanos() - start)
        if (job.source.action != null) {
            // Copying fills 0.9 of the progress bar. With radius 6 and 13 chunks still pending,
            // this shows 0.9 * 156 / 169, about 0.83.
            val side = job.radius * 2 + 1
            spot = LobbySpotState.Saving(
                LobbyCapture.COPY_SHARE * (side * side - job.pending.size) / (side * side)
            )
        }
        // The copy is done when every chunk and every entity has been handled.
        if (job.pending.isEmpty() && job.chunk == null && propsDone(job)) {
            copying = null
            finishCopy(level, job)
        }
    }

    private fun nextChunk(level: ClientLevel, job: Copying): Boolean {
        val pos = job.pending.removeFirstOrNull() ?: return false
        // Chunks that are not loaded are skipped.
        val chunk = level.chunkSource.getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false) ?: return true
        val copy = LobbyChunkCopy(pos.x(), pos.z())
        job.chunk = chunk
        job.copy = copy
        // Each chunk's sections start again from the bottom of the range.
        job.nextSection = job.minSection
        job.blockEntities = null
        job.chunks.add(copy)
        return true
    }

    // Gathers the entities once, then saves one per call. False once all are saved.
    private fun nextProp(level: ClientLevel, job: Copying): Boolean {
        val prop = job.props
        if (prop == null) {
            job.props = LobbyEntities.gather(level, job.anchor, job.minSection, job.topSection, job.source.privacy)
            return true
        }
        val entity = prop.removeFirstOrNull() ?: return false
        LobbyEntities.save(level, entity, job.source.privacy)?.let { job.entities.add(it) }
        return true
    }

    /**
     * This is false until the entities have been gathered, even if every chunk is done. The copy
     * therefore cannot finish before nextProp has run at least twice: once to gather and once to
     * find the list empty.
     */
    private fun propsDone(job: Copying): Boolean = job.props?.isEmpty() ?: false

    // Copies one section, or one block entity once all sections are done.
    private fun copyStep(level: ClientLevel, chunk: LevelChunk, job: Copying) {
        val copy = job.copy ?: return
        job.blockEntities?.let {
            if (it.hasNext()) {
                val entity = it.next()
                val sectionY = SectionPos.blockToSectionCoord(entity.blockPos.y)
                val minSection = job.minSection
                // This runs only after every section has been visited, so topSection is already
                // final. Block entities outside the copied section range are dropped, because
                // their blocks are not in the copy.
                if (sectionY <= job.topSection && minSection <= sectionY) {
                    copy.blockEntities.add(LobbySnapshot.clean(entity.saveWithFullMetadata(level.registryAccess()), job.source.privacy))
                }
            } else {
                job.chunk = null
                job.copy = null
                job.blockEntities = null
            }
            return
        }
        val sectionY = job.nextSection
        if (sectionY > level.maxSectionY) {
            // Once the sections have run past the level's top, the chunk switches to its block
            // entities, one per call. The list is snapshotted so the iterator does not walk the
            // live map across ticks.
            job.blockEntities = chunk.blockEntities.values.toList().iterator()
            return
        }
        job.nextSection = job.nextSection + 1
        val section = chunk.getSection(level.getSectionIndexFromSectionY(sectionY))
        // Empty sections above the kept range are skipped.
        if (sectionY <= job.keptTop || !section.hasOnlyAir()) {
            copy.sections.add(LobbySnapshot.copySection(level, chunk.pos, sectionY, section))
            job.topSection = max(job.topSection, sectionY)
        }
    }

    private fun finishCopy(level: ClientLevel, job: Copying) {
        val encode = encoder(level, job)
        busy = true
        inFlight = job.source
        worker.execute(encode)
    }

    private fun encoder(level: ClientLevel, job: Copying): Runnable {
        // Everything read from the level is read now, so the worker never touches it.
        val anchor = job.anchor
        // These values are read from the level before the Runnable is made. The block that follows
        // uses only the copies and these values.
        val clock = LobbyCompat.clockTime(level)
        val biome: String =
            level.getBiome(anchor).unwrapKey().map { it.identifier().toString() }.orElse(BIOME_NAME_FALLBACK)
        val dimension = dimensionId(level)
        val factory = LobbyCompat.containers(level)
        val minY = level.minY
        val height = level.height
        return Runnable {
            try {
                val solveStart = Util.getNanos()
                // Building the stage may return null, which ends the capture with NO_STAGE.
                val stage = LobbyStage.build(LobbyCopyView(job.chunks, minY, height), anchor, job.verdict.profile.interior)
                val solveMs = (Util.getNanos() - solveStart) / 1_000_000L
                if (stage == null) {
                    landed.add(Runnable {
                        busy = false
                        report(job.source, anchor, "rejected NO_STAGE (solve ${solveMs}ms)")
                        job.source.action?.let {
                            val rejection = LobbySceneScore.Rejection.NO_STAGE
                            spot = LobbySpotState.Done(
                                it,
                                LobbySceneScore.report(
                                    job.verdict.breakdown,
                                    rejection,
                                    surveyPassed = true,
                                    weaker = job.weaker,
                                    weakerBlocks = false,
                                    realm = job.verdict.realm
                                ),
                                saved = false,
                                message = rejection.reason
                            )
                        }
                    })
                    return@Runnable
                }
                val encodeStart = Util.getNanos()
                val packs = LobbyPacks.record(job.source.stack)
                val meta = LobbySnapshot.Meta(
                    anchor, clock, job.radius, job.minSection, job.topSection,
                    biome, job.source.privacy, stage.toTag(), packs, job.entities, dimension
                )
                val root = LobbySnapshot.encode(job.chunks, meta, factory)
                val chunkCount = job.chunks.size

                // The copies are no longer needed once encoded.
                job.chunks.clear()
                val outcome = Outcome(
                    root, job.verdict.score + stage.quality * LobbyCapture.STAGE_SCORE_WEIGHT, biome, clock,
                    anchor, solveMs, packs, job.verdict.breakdown?.total, job.verdict.profile, dimension
                )
                val built = Util.getNanos()

                // Hand a copy over in memory so the scene can be shown before it is written.
                if (job.source.handOver) {
                    // The handed-over tag is a copy, so the main thread can read it while this
                    // thread goes on compressing the root.
                    val handed = root.copy()
                    val copyMs = (Util.getNanos() - built) / 1_000_000L
                    // The handover entry has a size of 0 because the data is not compressed yet.
                    val candidate = entry(job.source, outcome, 0)
                    landed.add(Runnable { offer(job.source, candidate, handed, copyMs) })
                }

                val compressStart = Util.getNanos()
                val data = LobbySnapshot.compress(root)
                val compressMs = (Util.getNanos() - compressStart) / 1_000_000L
                val encodeMs = (built - encodeStart) / 1_000_000L
                landed.add(Runnable { store(job, outcome, data, chunkCount, encodeMs, compressMs) })
            } catch (t: Throwable) {
                LOBBY_LOGGER.warn("Capture copy failed", t)
                landed.add(Runnable {
                    busy = false
                    fail(job.source)
                })
            }
        }
    }

    private fun entry(source: Source, outcome: Outcome, bytes: Long) = LobbySceneEntry(
        id = "",
        file = "",
        world = source.world,
        label = source.label,
        biome = outcome.biome,
        clock = outcome.clock,
        score = outcome.score,
        capturedAt = System.currentTimeMillis(),
        bytes = bytes,
        x = outcome.anchor.x,
        z = outcome.anchor.z,
        dataVersion = LobbySnapshot.dataVersion,
        origin = source.origin,
        packs = outcome.packs,
        gameVersion = PartyScene.mcVersion,
        points = outcome.points,
        manual = source.action == LobbySpotAction.CAPTURE,
        profile = outcome.profile.key,
        y = outcome.anchor.y,
        dimension = outcome.dimension
    )

    private fun offer(source: Source, candidate: LobbySceneEntry, root: CompoundTag, copyMs: Long) {
        // Re-checks whether saving is allowed, because the pack or policy may have changed while
        // the worker ran.
        if (blocked(source) != null) return
        // Automatic captures are only handed over if the store would keep them.
        if (!candidate.manual && !LobbySceneStore.wouldKeep(
                source.world, candidate.x, candidate.z, candidate.score, source.stack, candidate.realm
            )
        ) return

        val entry = LobbySceneStore.named(candidate)
        keepHandover(entry, root)
        returning?.let { if (it.world == source.world) it.entry = entry }
        report(source, BlockPos(entry.x, 0, entry.z), "handed over in memory as ${entry.id} (copy ${copyMs}ms)")
    }

    private fun store(
        job: Copying,
        outcome: Outcome,
        data: ByteArray,
        chunkCount: Int,
        encodeMs: Long,
        compressMs: Long,
    ) {
        busy = false
        val source = job.source
        // The same check runs again when storing, because the result waited in landed for the main
        // thread.
        blocked(source)?.let {
            report(source, outcome.anchor, "rejected ($it)")
            fail(source, it)
            return
        }
        val action = source.action
        // Only automatic results are dropped when capture was turned off in the meantime.
        if (action == null && frequency() == LobbyCaptureFrequency.OFF) {
            // Automatic capture was turned off while this one was in flight.
            report(source, outcome.anchor, "dropped (automatic capture is off)")
            return
        }

        val entry = entry(source, outcome, data.size.toLong())
        val scoreReport = LobbySceneScore.report(
            job.verdict.breakdown,
            null,
            surveyPassed = true,
            weaker = job.weaker,
            weakerBlocks = false,
            realm = job.verdict.realm
        )
        // admit reports the outcome through the callback; its return value decides the bookkeeping
        // below.
        val kept = LobbySceneStore.admit(entry, data) { accepted ->
            if (action != null) {
                spot = LobbySpotState.Done(
                    action,
                    scoreReport,
                    saved = accepted,
                    message = if (accepted) {
                        "Saved to your lobby scenes"
                    } else {
                        "Could not save this scene"
                    }
                )
            }
        }
        if (kept) {
            // Only automatic captures reset rest, so a manual capture does not delay the next
            // automatic one.
            wait = frequency().ticks(CAPTURED_TICKS)
            if (action == null) rest = 0
            val stored = LobbySceneStore.named(entry)
            recent = stored
            // A scene is tied to the session only if it was taken on the connection still current,
            // so it can be deleted if that connection's pack gets applied.
            if (source.connection != null && source.connection === session.get()) sessionScenes.add(stored)
            if (returning?.world == source.world) returning?.entry = stored
        }
        // The admit callback may not have set the state; a manual capture that was not kept is
        // reported here.
        if (!kept && action != null) {
            spot = LobbySpotState.Done(
                action,
                scoreReport,
                saved = false,
                message = "Could not save this scene"
            )
        }
        report(
            source, outcome.anchor,
            (if (kept) "kept" else "rejected WEAKER") +
                " score=%.1f biome=%s size=%dKB chunks=%d entities=%d survey[%s] copy[%s] solve=%dms encode=%dms compress=%dms"
                    .format(
                        Locale.ROOT, outcome.score, outcome.biome, data.size / 1024, chunkCount,
                        job.entities.size, job.surveyTiming.describe(), job.timing.describe(),
                        outcome.solveMillis, encodeMs, compressMs
                    )
        )
    }

    // Why a finished capture may not be saved, or null if it may.
    private fun blocked(source: Source): String? {
        val mc = Minecraft.getInstance()
        val connection = source.connection
        // loaded means the player is still on the connection the scene was taken on.
        val loaded = connection != null && connection === LobbyPacks.connectionOf(mc)
        // That connection's server pack is or was applied.
        if (connection != null && (
                connection === packed.get() ||
                        (loaded && LobbyPacks.serverPackApplied(mc)))
        ) return SERVER_PACK
        // Only a server scene has a server choice and policy to answer to.
        val address = source.address ?: return null
        if (LobbySceneStore.serverChoice(address) == false) return SERVER_TURNED_OFF
        // The live policy while still on that connection, the remembered one otherwise.
        val rule = if (loaded && OneClientServerApi.isConnected) {
            OneClientServerApi.scenePolicy
        } else if (loaded) {
            policy
        } else {
            LobbySceneStore.serverPolicy(address)
        }
        return if (LobbySceneStore.serverAllows(address, rule)) null else SERVER_BLOCKS
    }

    private fun report(source: Source, pos: BlockPos, result: String) {
        LOBBY_LOGGER.debug("Capture {} at {}: {}", source.label, pos.toShortString(), result)
    }

    private class Copying(
        val source: Source,
        val verdict: LobbySceneScore.Verdict,
        val anchor: BlockPos,
        val radius: Int,
        val surveyTiming: Timing,
        val minSection: Int,
        val keptTop: Int,
        val weaker: Boolean = false,
    ) {
        val timing = Timing()
        val chunks = ArrayList<LobbyChunkCopy>()
        val pending = ArrayDeque<ChunkPos>()
        var chunk: LevelChunk? = null
        var copy: LobbyChunkCopy? = null
        var nextSection = 0
        var blockEntities: Iterator<BlockEntity>? = null
        var topSection = minSection
        val entities = ListTag()
        var props: ArrayDeque<Entity>? = null
    }

    private class Outcome(
        val root: CompoundTag,
        val score: Double,
        val biome: String,
        val clock: Long,
        val anchor: BlockPos,
        val solveMillis: Long,
        val packs: List<LobbyScenePack>,
        val points: Int?,
        val profile: LobbySceneScore.Profile,
        val dimension: String,
    )

    private class Source(
        val world: String,
        val label: String,
        val origin: String,
        val privacy: LobbyPrivacy,
        val connection: Connection?,
        val stack: Set<String>,
        val action: LobbySpotAction? = null,
        val address: String? = null,
    ) {
        /**
         * Set on the main thread and read by the worker when deciding whether to hand the result
         * over.
         */
        @Volatile
        var handOver = false
        /**
         * The level left while this job was running; its results are checked against it.
         */
        var left: ClientLevel? = null
    }

    private class Surveying(
        val source: Source,
        val origin: BlockPos,
        val survey: LobbySurvey?,
        val room: LobbyRoom? = null,
        val timing: Timing = Timing(),
    ) {
        var cursor = 0

        /**
         * The cell count must match the grid that sample uses: 41*41 = 1681 for a room and 65*65 =
         * 4225 for open ground. A larger count would index past the grid.
         */
        val cells: Int
            get() = if (room != null) 1681 else 4225

        fun judge(): LobbySceneScore.Verdict {
            val room = room
            // A room verdict wins when there is one; otherwise the ground survey is judged.
            if (room != null) {
                LobbySceneScore.judgeRoom(room)?.let { return it }
            }
            return LobbySceneScore.judge(checkNotNull(survey))
        }
    }

    private class Timing {
        var ticks = 0
        var nanos = 0L
        var maxNanos = 0L

        fun add(elapsed: Long) {
            ticks++
            nanos += elapsed
            maxNanos = max(maxNanos, elapsed)
        }

        fun describe(): String =
            "%d ticks, %.2fms total, %.0fus worst tick".format(
                Locale.ROOT, ticks, nanos / NANOS_PER_MILLI, maxNanos / NANOS_PER_MICRO
            )
    }

    /**
     * 200 ticks is 10 seconds at 20 ticks per second.
     */
    private const val FIRST_DELAY_TICKS = 200

    /** Wait before the next try after a survey was started or abandoned. */
    private const val RETRY_TICKS = 400

    /** Ticks in a level before a save or leaving may trigger a capture. */
    private const val SETTLED_TICKS = 60

    /** Wait after a scene was kept. */
    private const val CAPTURED_TICKS = 6000

    /** Wait when a capture is due but the game is not calm. */
    private const val CALM_WAIT_TICKS = 40

    /** Ticks an automatic job may wait for a calm game before it is abandoned. */
    private const val MAX_STALL_TICKS = 600

    /** How far the player must move from the last surveyed spot. */
    private const val MOVED_BLOCKS = 24.0

    /** Below this sky light an overworld spot is surveyed as a room. */
    private const val MIN_SKY_LIGHT = 10

    private const val VANILLA_NAMESPACE = "minecraft:"

    /** How much the stage's quality adds to the survey score. */
    private const val STAGE_SCORE_WEIGHT = 0.2

    /** The share of the saving progress taken by copying. */
    private const val COPY_SHARE = 0.9f

    private const val BIOME_NAME_FALLBACK = "minecraft:plains"
    private const val SERVER_BLOCKS = "This server blocks scene capture"
    private const val SERVER_TURNED_OFF = "You turned off scene capture for this server"
    private const val FAILED = "Something went wrong. Try again in a moment."
    private const val SERVER_PACK = "Scene capture is off while a server resource pack is in use"

    private const val NANOS_PER_MICRO = 1_000.0

    /** Time budget of one survey or copy step on the main thread. */
    private const val STEP_NANOS = 300_000L

    private const val NANOS_PER_MILLI = 1_000_000.0
}
