package org.melmevik.polyplus.client.lobby

import java.nio.file.Files
import java.nio.file.Path
import kotlin.collections.ArrayDeque
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.ranges.coerceIn
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.util.Util
import net.minecraft.world.entity.Pose
import net.minecraft.world.level.Level
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

internal object LobbyScene {
    enum class Phase { IDLE, LOADING, READY, FAILED }

    @Volatile
    private var phase = Phase.IDLE
    @Volatile
    private var overlayAlpha = 0f
    @Volatile
    private var departProgress = 0f
    private var currentEntry: LobbySceneEntry? = null
    private var live: Live? = null

    private var session: LobbySession? = null
    private var loadGeneration = 0
    private var saved: Saved? = null
    @Volatile
    private var sceneLevel: ClientLevel? = null
    @Volatile
    private var swappedIn = false
    private var selected: LobbyAvatar? = null
    private var departNanos = 0L
    private var returnNanos = 0L
    private var returnPush = 0.0
    private var lastPush = 0.0
    private var skyNanos = 0L
    private var skyReturn = false
    private var outNanos = 0L
    private var joinHeld = false
    private var heldFor: Any? = null
    private var restedPointer: Pair<Double, Double>? = null
    private var focusPointer: Pair<Double, Double>? = null
    private var releasing = false
    private val attempts = ArrayDeque<LobbySceneEntry>()
    private var reloadAfterLoad = false
    private var switching = false
    private var departDone: (() -> Unit)? = null
    private var departed: (() -> Unit)? = null
    @Volatile
    private var driven: Driven? = null
    @Volatile
    var building = false
        private set

    private val embedded get() = session?.embedded ?: false

    fun start() {
        if (phase != Phase.IDLE) return
        switching = false
        reloadAfterLoad = false
        // never covering a real world
        if (Minecraft.getInstance().level != null) return
        loadGeneration++
        session = LobbySession(LobbyMode.STANDALONE, null)
        attempts.clear()
        attempts.addAll(LobbySceneStore.queue())
        phase = Phase.LOADING
        LobbyFriends.refresh()
        tryNext()
    }

    fun waveSeconds(): Double {
        val scene = live
        // with waves turned off a started scene holds still
        return if (scene == null || !scene.started || LobbyReveal.active.waves) seconds() else 150.0
    }

    fun seconds(): Double {
        val raw = elapsed()
        val f = (raw / 2.5).coerceIn(0.0, 1.0)
        val f0 = raw + 2.0 * f * (2.0 - f)
        return f0
    }

    fun introProgress(): Float = (elapsed() / 2.5).toFloat().coerceIn(0f, 1f)

    private fun elapsed(): Double {
        val scene = live ?: return 0.0
        // driven hosts count their own elapsed time instead of the wall clock
        return driven?.elapsed
            ?: if (scene.started) (Util.getNanos() - scene.startNanos) / 1e9 else 0.0
    }

    private fun waveTicks(): Double {
        val scene = live
        if (scene != null && scene.started && !LobbyReveal.active.waves) return 3000.0
        val t = seconds() * 20.0
        val flickers = 23000.0
        return if (t < flickers) t else 3000 + (t - 3000) % (flickers - 3000)
    }

    fun introPlaying(): Boolean =
        !skipPending && (
            phase == Phase.LOADING ||
                (phase == Phase.READY && live.let { it != null && (!it.started || elapsed() < 5.0) })
            )

    private var skipPending = false

    // jumps the opening to its end, every actor home
    fun skipIntro(): Boolean {
        if (driven != null || !introPlaying() || overlayAlpha >= 1f) return false
        live.let { if (it != null && it.started) jumpOpening(it) else skipPending = true }
        return true
    }

    private fun jumpOpening(scene: Live) {
        skipPending = false
        // push the start back past the five second intro
        scene.startNanos = min(scene.startNanos, Util.getNanos() - 5_000_000_000L)
        LOBBY_LOGGER.debug("Intro skipped")
        scene.avatars.forEach {
            (it as PlayerEmotesAccess).`polyplus$emoteController`().stop()
            it.pose = Pose.STANDING
            it.arriveNow()
        }
        if (swappedIn) {
            tickSceneEntities(scene.level)
        } else {
            // swap the scene in just for this tick
            val posed = begin(scene)
            try {
                tickSceneEntities(scene.level)
            } finally {
                if (posed) end()
            }
        }
    }

    private fun tickSceneEntities(level: ClientLevel) {
        LobbyEntities.tick(level)
    }

    // driven hosts supply their own pointer, otherwise the real cursor
    private fun pointer(mc: Minecraft): Pair<Double, Double> =
        driven?.let { it.mouseX.toDouble() to it.mouseY.toDouble() }
            ?: (LobbyCompat.mouseX(mc) to LobbyCompat.mouseY(mc))

    // hover moves the camera only once the pointer has moved since it last rested
    fun focus(name: String?) {
        if (cameraLeaving()) return
        val mc = Minecraft.getInstance()
        val point = pointer(mc)
        if (name == null) {
            // pointer unchanged since the focus was taken: release instead of clearing at once
            if (selected != null && point == focusPointer) {
                releasing = true
                return
            }
            restedPointer = point
        } else if (point == restedPointer) return
        select(name?.let { live?.avatars?.find { a -> a.displayName == it } }, point)
    }

    fun clearFocus() {
        if (cameraLeaving()) return
        val mc = Minecraft.getInstance()
        val point = pointer(mc)
        restedPointer = point
        select(null, point)
    }

    private fun cameraLeaving() = departNanos != 0L || returnNanos != 0L

    private fun select(next: LobbyAvatar?, pointer: Pair<Double, Double>) {
        if (next != selected) LOBBY_LOGGER.debug("Focus {}", next?.displayName)
        selected = next
        setFocused(next?.displayName)
        focusPointer = pointer
        releasing = false
    }

    fun depart(done: () -> Unit) {
        LobbyAmbience.depart()
        if (live == null) {
            done()
            return
        }
        if (departNanos != 0L) return
        LOBBY_LOGGER.debug("Depart")
        // focus the local player before leaving
        focus(live?.avatars?.find { it.isLocal }?.displayName)
        departNanos = Util.getNanos()
        departDone = done
    }

    // a failing scene store counts as unavailable
    fun available(): Boolean = try {
        LobbySceneStore.bundledScenes.isNotEmpty()
    } catch (_: Throwable) {
        false
    }

    fun cannotRun(): Boolean = phase == Phase.FAILED || !LobbyPipelines.compiled()

    fun arrive() {
        LobbyAmbience.arrive()
        skyReturn = skyNanos != 0L
        if (skyReturn) {
            returnPush = 0.0
            returnNanos = Util.getNanos()
        } else if (departNanos != 0L && lastPush > 0.0) {
            // caught mid path, start the glide home from wherever the player actually is
            returnPush = lastPush
            returnNanos = Util.getNanos()
        }
        joinHeld = false
        heldFor = null
        skyNanos = 0L
        outNanos = 0L
        departNanos = 0L
        departProgress = if (skyReturn) 1f else 0f
        departDone = null
        departed = null
        clearFocus()
    }

    // only hold while the menu itself is on screen, otherwise the join goes through untouched
    @JvmStatic
    fun holdForJoin(): Boolean {
        val mc = Minecraft.getInstance()
        if (live == null || phase != Phase.READY || embedded || saved != null || driven != null) return false
        if (mc.level != null || mc.connection != null || mc.singleplayerServer != null) return false
        if (ClientPlatform.currentScreen() !is PolyPlusLobbyScreen) return false
        if (departNanos == 0L) depart {}
        joinHeld = true
        return true
    }

    /** True when the caller must hold its action, the owner releases it through letGo */
    fun keep(owner: Any): Boolean {
        if (!joinHeld || live == null) return false
        heldFor = owner
        return true
    }

    fun letGo(owner: Any) {
        if (heldFor === owner) heldFor = null
    }

    fun held() = joinHeld && live != null

    fun veil(): Float {
        if (live == null) return 0f
        val now = Util.getNanos()
        if (outNanos != 0L) return smooth((now - outNanos) / 1e9 / 0.3)
        if (skyNanos != 0L) return 1f - smooth((now - skyNanos) / 1e9 / 0.7)
        if (departNanos != 0L) return departProgress * departProgress
        return 0f
    }

    fun whiteOut(): Boolean {
        if (live == null || skyNanos == 0L) return false
        if (outNanos == 0L) outNanos = Util.getNanos()
        return true
    }

    fun whitedOut() = outNanos != 0L && (Util.getNanos() - outNanos) / 1e9 >= 0.3

    private fun smooth(t0: Double): Float {
        val t = t0.coerceIn(0.0, 1.0)
        return (t * t * (3 - 2 * t)).toFloat()
    }

    @JvmStatic
    fun onFrameStart() {
        StartupOverlay.onFrame()
        LobbyAmbience.onFrame()
        if (saved != null) {
            LOBBY_LOGGER.warn("Lobby swap was left open, restoring the client")
            end()
        }
        val callback = departed ?: return
        departed = null
        callback()
    }

    fun apiPhase(): LobbyPhase = when (phase) {
        Phase.LOADING -> LobbyPhase.LOADING
        Phase.READY -> LobbyPhase.READY
        Phase.IDLE -> LobbyPhase.IDLE
        Phase.FAILED -> LobbyPhase.FAILED
    }

    fun isSceneLevel(level: Level?): Boolean = level != null && level === sceneLevel

    // party scenes first, then the usable and bundled ones; an entry whose file is gone is not found
    fun findScene(id: String): LobbySceneEntry? {
        val shown = currentEntry?.takeIf { it.origin == "party" && it.id == currentId }
        val followed = PartyScene.startEntries().filter { it.origin == "party" }
        val entry = (listOfNotNull(LobbyCapture.returnEntry(), shown) + followed).firstOrNull { it.id == id }
            ?: LobbySceneStore.usableScene(id)
            ?: LobbySceneStore.bundledScenes.firstOrNull { it.id == id }
            ?: return null
        val file = if (entry.origin == "party") Path.of(entry.file) else LobbySceneStore.fileOf(entry)
        return entry.takeIf { file == null || Files.exists(file) }
    }
}
