/*
 * Runs the client lobby scene: it tracks a load phase, turns the scene's start time into intro and
 * sky timing, and runs the camera's depart and return transitions. Time is LobbyUtil.nanos
 * measured from the Live scene's startNanos, unless a Driven value is set, which then supplies
 * both elapsed time and pointer position. Focus picks avatars by display name, and the pointer
 * position decides whether a request is taken. depart, the sky phase and whiteOut feed veil's fade
 * values, arrive resets them, and onFrameStart runs the stored departed callback once. All of this
 * state lives in this single object.
 */
package org.melmevik.polyplus.client.lobby

import java.util.Collections
import kotlin.jvm.JvmStatic
import kotlin.jvm.Volatile
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import org.melmevik.polyplus.api.lobby.Avatar
import org.melmevik.polyplus.api.lobby.AvatarRole
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyState
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor

object LobbyScene {
    enum class Phase { IDLE, LOADING, READY, FAILED }

    @Volatile private var phase = Phase.IDLE

    /**
     * skipIntro refuses once this reaches 1.
     */
    @Volatile private var overlayAlpha = 0f

    /**
     * veil squares this while departing, and arrive sets it to 1 after a sky return.
     */
    @Volatile private var departProgress = 0f

    private var live: Live? = null
    private var session: LobbySession? = null

    private var loadGeneration = 0

    private var saved: Saved? = null

    @Volatile private var swappedIn = false

    /**
     * For each of these timestamps, zero means that stage is not running; cameraLeaving is true
     * while departNanos or returnNanos is nonzero.
     */
    private var departNanos = 0L
    private var returnNanos = 0L
    private var returnPush = 0.0
    private var lastPush = 0.0
    private var skyNanos = 0L
    private var skyReturn = false
    private var outNanos = 0L

    private var joinHeld = false
    /**
     * Identity token of the caller that holds the join; letGo clears it only for that same object.
     */
    private var heldFor: Any? = null

    private var departDone: (() -> Unit)? = null
    /**
     * Taken and cleared by onFrameStart before it is called, so it runs at most once per
     * assignment.
     */
    private var departed: (() -> Unit)? = null

    /**
     * Set when a skip comes before the scene has started; introPlaying reports false while it is
     * set.
     */
    private var skipPending = false

    /**
     * When set, supplies elapsed time and pointer, and blocks skipIntro and holdForJoin.
     */
    @Volatile
    private var driven: Driven? = null
    fun state(): LobbyState? {
        val scene = shown() ?: return null
        val local = scene.avatars.firstOrNull { it.lobbyLocal() } ?: return null
        // An avatar counts as PARTY only if its rest is the very same object as one of the stage
        // slots; anything else is BACKGROUND.
        val others =
            scene.avatars
                .filterNot { it.lobbyLocal() }
                .map { man ->
                    val role = if (scene.stage.slots.any { it === man.rest }) AvatarRole.PARTY else AvatarRole.BACKGROUND
                    Avatar(man.m_90846921(), man.lobbyDisplayName(), role)
                }
        return LobbyState(
            1,
            getCurrentId() ?: "",
            LobbyReveal.active.id,
            elapsed(),
            scene.mood.clock,
            Avatar(local.m_90846921(), local.lobbyDisplayName(), AvatarRole.SELF),
            Collections.unmodifiableList(others),
        )
    }

    fun waveSeconds(): Double {
        return if (live?.started == true && !LobbyReveal.active.waves) 150.0 else seconds()
    }

    /**
     * For the first 2.5 s the clock runs fast: at 2.6x speed at the start, easing to 1x. At 1.25
     * s, rush is 0.5 and the result is 1.25 + 1.5 = 2.75. From 2.5 s on it is elapsed plus 2.
     */
    fun seconds(): Double {
        val time = elapsed()
        val rush = (time / 2.5).coerceIn(0.0, 1.0)
        return time + 2.0 * rush * (2.0 - rush)
    }

    fun introProgress(): Float {
        return (elapsed() / 2.5).toFloat().coerceIn(0f, 1f)
    }
    /**
     * A Driven value overrides real time; an unstarted scene reports 0.
     */
    private fun elapsed(): Double {
        val scene = live ?: return 0.0
        driven?.let { return it.elapsed }
        return if (scene.started) (LobbyUtil.nanos - scene.startNanos) / 1_000_000_000.0 else 0.0
    }
    private fun waveTicks(): Double {
        // without waves the time of day stays fixed
        if (live?.started == true && !LobbyReveal.active.waves) return 3_000.0

        val ticks = seconds() * 20.0

        // Past 23000 ticks the value loops within 3000 to 23000: 25000 gives 3000 + 22000 % 20000
        // = 5000.
        if (ticks < 23_000.0) return ticks

        return 3_000L + (ticks - 3_000L) % 20_000L
    }

    fun introPlaying(): Boolean {
        if (skipPending) return false
        return when (phase) {
            Phase.LOADING -> true
            // The intro counts as playing until the scene has run 5 seconds of elapsed time.
            Phase.READY -> live?.let { !it.started || elapsed() < 5.0 } ?: false
            else -> false
        }
    }

    fun skipIntro(): Boolean {
        if (driven != null) return false
        if (!introPlaying()) return false
        if (overlayAlpha >= 1f) return false
        val scene = live
        if (scene != null && scene.started) jumpOpening(scene) else skipPending = true
        return true
    }

    private fun jumpOpening(scene: Live) {
        skipPending = false
        // Moving the start back makes elapsed at least 5 s, which ends introPlaying; minOf keeps
        // an earlier start untouched.
        scene.startNanos = minOf(scene.startNanos, LobbyUtil.nanos - 5_000_000_000L)
        LOBBY_LOGGER.debug("Intro skipped")
        for (man in scene.avatars) {
            (man as PlayerEmotesAccess).`polyplus$emoteController`().stop()
            (man as C_42232651).setPose(LobbyPose.STANDING)
            man.arriveNow()
        }
        if (swappedIn) {
            tickSceneEntities(scene.level)
        } else {
            val began = begin(scene)
            try {
                tickSceneEntities(scene.level)
            } finally {
                if (began) end()
            }
        }
    }

    private fun tickSceneEntities(level: C_34399650) {
        level.m_57128635()
    }

    private fun pointer(mc: Minecraft): Pair<Double, Double> {
        driven?.let { return it.mouseX.toDouble() to it.mouseY.toDouble() }
        return LobbyCompat.mouseX(mc) to LobbyCompat.mouseY(mc)
    }


    private var selected: LobbyAvatar? = null

    fun focus(name: String?) {
        if (cameraLeaving()) return
        val mc = Minecraft.m_20213497()
        val pointer = pointer(mc)

        // A clear with the pointer unchanged since the last selection only marks releasing and
        // keeps the selection. Otherwise the pointer is recorded as rested, and a later named
        // focus is ignored until the pointer moves away from that spot.
        if (name == null) {
            if (selected != null && pointer == focusPointer) {
                releasing = true
                return
            }
            restedPointer = pointer
        } else if (pointer == restedPointer) return
        // First avatar whose display name matches; no match or no live scene clears the selection.
        select(name?.let { live?.avatars?.firstOrNull { man -> man.lobbyDisplayName() == it } }, pointer)
    }

    fun clearFocus() {
        if (cameraLeaving()) return
        val mc = Minecraft.m_20213497()
        val pointer = pointer(mc)
        restedPointer = pointer
        select(null, pointer)
    }

    private fun cameraLeaving(): Boolean {
        return departNanos != 0L || returnNanos != 0L
    }

    private fun select(next: LobbyAvatar?, pointer: Pair<Double, Double>) {
        if (next !== selected) LOBBY_LOGGER.debug("Focus {}", next?.lobbyDisplayName())
        selected = next
        setFocused(next?.lobbyDisplayName())
        focusPointer = pointer
        releasing = false
    }

    fun depart(done: () -> Unit) {
        LobbyAmbience.depart()
        // Without a scene the callback runs at once; a depart while one is already running is
        // dropped with its callback.
        if (live == null) {
            done()
            return
        }
        if (departNanos != 0L) return
        LOBBY_LOGGER.debug("Depart")
        // Called before departNanos is set, so cameraLeaving does not block this focus on the
        // local avatar.
        focus(live?.avatars?.firstOrNull { it.lobbyLocal() }?.lobbyDisplayName())
        departNanos = LobbyUtil.nanos
        departDone = done
    }

    fun arrive() {
        LobbyAmbience.arrive()
        // A return from the sky phase starts from push 0 with full departProgress; an ordinary
        // depart returns from the last push, if any.
        skyReturn = skyNanos != 0L
        if (skyReturn) {
            returnPush = 0.0
            returnNanos = LobbyUtil.nanos
        } else if (departNanos != 0L && lastPush > 0.0) {
            returnPush = lastPush
            returnNanos = LobbyUtil.nanos
        }
        joinHeld = false
        heldFor = null
        skyNanos = 0L
        outNanos = 0L
        departNanos = 0L
        departProgress = if (skyReturn) 1f else 0f
        departDone = null
        departed = null
        // departNanos is already zero here, but clearFocus still does nothing when a return was
        // just started, because returnNanos is then nonzero.
        clearFocus()
    }

    @JvmStatic
    fun holdForJoin(): Boolean {
        val mc = Minecraft.m_20213497()
        if (live == null) return false
        // Holding needs a ready standalone scene with no open swap and no Driven value, no world
        // or connection, and the lobby screen open.
        if (phase != Phase.READY || embedded || saved != null || driven != null) return false
        if (mc.level != null || (mc as MinecraftAccessor).`polyplus$getConnection`() != null || mc.singleplayerServer != null) return false
        if (ClientPlatform.currentScreen() !is PolyPlusLobbyScreen) return false
        if (departNanos == 0L) depart {}
        joinHeld = true
        return true
    }

    fun keep(owner: Any): Boolean {
        if (joinHeld && live != null) {
            heldFor = owner
            return true
        }
        return false
    }

    fun letGo(owner: Any) {
        if (heldFor === owner) heldFor = null
    }

    fun held(): Boolean {
        return joinHeld && live != null
    }

    fun veil(): Float {
        if (live == null) return 0f
        val now = LobbyUtil.nanos
        // Stages are checked in priority order. White-out fades in over 0.3 s, the sky phase fades
        // out over 0.7 s, and a depart uses departProgress squared, so 0.5 gives 0.25.
        return when {
            outNanos != 0L -> smooth((now - outNanos) / 1_000_000_000.0 / 0.3)
            skyNanos != 0L -> 1f - smooth((now - skyNanos) / 1_000_000_000.0 / 0.7)
            departNanos != 0L -> departProgress * departProgress
            else -> 0f
        }
    }

    fun whiteOut(): Boolean {
        if (live != null && skyNanos != 0L) {
            // Only the first call records the start, so repeated calls do not restart the 0.3 s
            // fade.
            if (outNanos == 0L) outNanos = LobbyUtil.nanos
            return true
        }
        return false
    }

    fun whitedOut(): Boolean {
        return outNanos != 0L && (LobbyUtil.nanos - outNanos) / 1_000_000_000.0 >= 0.3
    }

    private fun smooth(value: Double): Float {
        val t = value.coerceIn(0.0, 1.0)
        // Smoothstep: 0.25 maps to 0.15625, and 0.5 stays 0.5.
        return (t * t * (3.0 - 2.0 * t)).toFloat()
    }

    @JvmStatic
    fun onFrameStart() {
        StartupOverlay.onFrame()
        LobbyAmbience.onFrame()
        // A saved swap still present at frame start was not closed, so end() restores it.
        if (saved != null) {
            LOBBY_LOGGER.warn("Lobby swap was left open, restoring the client")
            end()
        }
        val done = departed ?: return
        departed = null
        done()
    }

    private val embedded: Boolean
        get() = session?.embedded ?: false

    private var focusPointer: Pair<Double, Double>? = null

    private var restedPointer: Pair<Double, Double>? = null

    private var releasing = false

    private val attempts = ArrayDeque<LobbySceneEntry>()

    private var reloadAfterLoad = false

    private var switching = false

    fun start() {
        if (phase != Phase.IDLE) return
        switching = false
        reloadAfterLoad = false
        // When a world is joining or loaded, the phase stays IDLE, so a later call can try again.
        if (LobbyCompat.joiningWorld(Minecraft.m_20213497())) return
        if (Minecraft.m_20213497().level != null) return

        // The generation is bumped before each new load.
        loadGeneration++
        session = LobbySession(LobbyMode.STANDALONE, null)
        attempts.clear()
        attempts.addAll(LobbySceneStore.queue())
        phase = Phase.LOADING
        LobbyFriends.refresh()
        tryNext()
    }

    fun available(): Boolean {
        // Any exception while reading the bundled scenes counts as unavailable.
        return runCatching { LobbySceneStore.bundledScenes.isNotEmpty() }.getOrDefault(false)
    }

    fun cannotRun(): Boolean {
        if (phase == Phase.FAILED) return true
        return LobbyLegacyRender.failed
    }


    /**
     * Readable from outside; only this object changes it.
     */
    @Volatile
    var building = false
        private set

}
