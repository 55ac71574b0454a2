/*
 * Runs a lobby backdrop: it reads a saved scene off the main thread, builds a private ClientLevel
 * with chunks, light, lantern posts, avatars and a camera rig, and swaps that level into the
 * Minecraft client for the moment it ticks or draws. start, startSession and switchTo fill
 * attempts and call tryNext, whose async read returns through onLoaded. loadGeneration goes up
 * whenever a pending load must be ignored, and onLoaded drops any result whose captured generation
 * no longer matches. enter builds the Live scene and sets READY; from then on onClientTick drives
 * tickScene, onExtractEnd drives extractScene with poseRig and publishFrame, and onRenderHead and
 * onLevelRendered bracket the level render. Every swap goes through begin, which stores the
 * replaced client state in saved, and end, which puts it back, so the two must pair; release,
 * abandon and scrap tear the scene down and reset the shared camera, focus and departure fields.
 */
package org.melmevik.polyplus.client.lobby

import org.melmevik.polyplus.compat.GenderModCompat
import org.melmevik.polyplus.client.gui.events.EventsStage
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Collections
import java.util.function.BooleanSupplier
import kotlin.collections.ArrayDeque
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.melmevik.polyplus.api.lobby.Avatar
import org.melmevik.polyplus.api.lobby.AvatarRole
import org.melmevik.polyplus.api.lobby.LobbyState
import org.melmevik.polyplus.client.cosmetics.access.PlayerCosmeticsAccess
import java.nio.file.Files
import java.nio.file.Path
import kotlin.jvm.JvmStatic
import kotlin.math.min
import kotlin.ranges.coerceIn
import net.minecraft.util.Util
import net.minecraft.world.entity.Pose
import net.minecraft.world.level.Level
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.cosmetics.access.PlayerEmotesAccess
import org.melmevik.polyplus.client.gui.PolyPlusLobbyScreen
import org.melmevik.polyplus.client.party.PartyScene
import org.melmevik.polyplus.client.utils.ClientPlatform
import net.minecraft.client.ClientRecipeBook
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.client.multiplayer.CommonListenerCookie
import net.minecraft.client.multiplayer.LevelLoadTracker
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.particle.ParticleEngine
import net.minecraft.client.player.ItemActivation
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.ServerLinks
import net.minecraft.stats.StatsCounter
import net.minecraft.world.Difficulty
import net.minecraft.world.flag.FeatureFlags
import net.minecraft.world.level.dimension.BuiltinDimensionTypes
import org.melmevik.polyplus.api.lobby.LobbyInputs
import org.melmevik.polyplus.mixin.client.access.OptionsAccessor
import org.melmevik.polyplus.mixin.client.access.ParticleEngineAccessor
import java.util.OptionalDouble
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlin.math.abs
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.clock.ClockNetworkState
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import com.mojang.authlib.GameProfile
import com.mojang.serialization.Codec
import net.minecraft.core.Holder
import net.minecraft.core.SectionPos
import net.minecraft.nbt.NbtOps
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData
import net.minecraft.world.level.ChunkPos
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.chunk.DataLayer
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.level.chunk.LevelChunkSection
import net.minecraft.world.level.chunk.PalettedContainer
import net.minecraft.world.level.chunk.PalettedContainerRO
import net.minecraft.world.level.chunk.UpgradeData
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.level.levelgen.Heightmap
import net.minecraft.world.scores.Team
import net.minecraft.world.ticks.LevelChunkTicks
import org.melmevik.polyplus.client.cosmetics.CosmeticSync
import org.melmevik.polyplus.privacy.PrivacyConsent
import kotlin.math.floor
import org.lwjgl.sdl.SDLMouse
import net.minecraft.client.CameraType
import net.minecraft.util.Mth
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.pets.PetManager
import org.melmevik.polyplus.compat.LitematicaCompat
import org.melmevik.polyplus.compat.PictureModeCompat
import org.melmevik.polyplus.mixin.client.access.CameraAccessor
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor
import kotlin.jvm.Volatile
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import net.minecraft.client.DeltaTracker
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.fog.FogData
import org.melmevik.polyplus.mixin.client.access.GameRendererAccessor
import kotlinx.coroutines.launch
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.compat.SparkCompat
import net.minecraft.core.particles.ParticleTypes
import org.melmevik.polyplus.client.network.http.responses.BodySlot
import kotlin.math.atan2
import kotlin.random.Random
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.Pair
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * All scene state lives in this singleton, so at most one scene is built at a time. start refuses
 * while another phase is active, and startSession releases whatever held the stage before.
 */
object LobbyScene {
    /**
     * Remembers the level that was attached before bind. unbind compares the stored Binding by
     * identity, so closing an outdated handle after a newer bind, or closing the same handle
     * twice, leaves the client untouched.
     */
    private class Binding(val previous: ClientLevel?)

    /**
     * LOADING runs from start or startSession until enter builds the scene. READY means live is
     * set. FAILED follows when every queued entry failed or a running scene was abandoned, and
     * cannotRun reports it. release returns the phase to IDLE.
     */
    enum class Phase { IDLE, LOADING, READY, FAILED }

    private const val VIEW_DISTANCE = 8

    private const val SHADOW_REACH = 0.08

    private const val TEAM = "lobby"

    private const val FRIEND_SYNC_TICKS = 40

    private const val COSMETIC_RETRY_TICKS = 100

    private const val CAMERA_FOV = 34.0f

    private const val FIRST_AVATAR_ID = 1347174746

    private const val HEAD_LABEL_OFFSET = 0.42

    private const val SWAY_YAW_DEGREES = 1.4

    private const val SWAY_PITCH_DEGREES = 0.4

    private const val HEAD_TURN_RANGE = 30.0f

    private const val SPEAKER_TURN_RANGE = 75.0f

    private const val HOLOGRAM_TURN_RANGE = 12.0f

    private const val IDLE_BODY_SHARE = 0.18f

    private const val SPEAKER_BODY_SHARE = 0.2f

    private const val SPEAKER_PITCH_SHARE = 0.3f

    const val INTRO_SECONDS = 2.5

    private const val CRANE_SECONDS = 5.0

    private const val START_WAIT_NANOS = 4000000000L

    private const val STALL_TICKS = 400

    private const val LABEL_HEAD_SHARE = 0.9

    private const val LABEL_BODY_SHARE = 0.5

    private const val LABEL_SIGHT_SLACK = 0.5

    private const val OPENING_SECONDS = 5.0

    private const val WAVE_LEAD_SECONDS = 2.0

    private const val FIRST_DISTANCE = 46.0f

    private const val SNOW_BOX_HEIGHT = 11.0

    private const val SNOW_ATTEMPTS = 6

    private const val SNOW_CHANCE = 0.35

    private const val FOG_START_MARGIN = 18.0f

    private const val FOG_END_MARGIN = 64.0f

    private const val SNOW_BOX = 16.0

    private const val FOCUS_RATE = 5.5

    private const val FOCUS_RETURN_RATE = 4.2

    private const val FOCUS_DEPART_RATE = 9.0

    private const val MIN_LENS_DEPTH = 0.5

    private const val WALL_MARGIN = 0.4

    private const val MIN_WALL_DISTANCE = 1.5

    private const val WALL_RELEASE_RATE = 2.0

    private const val DEPART_SECONDS = 0.75

    private const val LOOP_TICK = 23000L

    private const val LOOP_RESUME = 3000L

    private const val OVERLAY_SECONDS = 4.2

    private const val RETURN_OVERLAY_SECONDS = 0.4

    private const val OVERLAY_FADE_SECONDS = 0.7

    private const val CAST_LIGHT = 14680288

    private const val PORTRAIT_LIGHT = 15728880

    private const val CLEAR_RADIUS = 7

    private const val CLEAR_DEPTH = 5.0

    private const val DAY_FOG_START = 34.0f

    private const val DAY_FOG_END = 82.0f

    private const val NETHER_FOG_START = 6.0f

    private const val NETHER_FOG_END = 52.0f

    private const val DEPART_REACH = 0.9

    private const val DEPART_FOV = 96.0f

    private const val RETURN_SECONDS = 0.6

    private const val SKY_REVEAL_SECONDS = 0.7

    private const val SKY_RETURN_SECONDS = 0.75

    private const val WHITE_OUT_SECONDS = 0.3

    private const val SKY_PITCH = -58.0

    private const val SKY_PITCH_SWAY = 1.5

    private const val SKY_RISE = 3.0

    private const val SKY_YAW_RATE = 1.2

    private const val SKY_FLOAT = 1.5

    private const val SKY_FLOAT_SECONDS = 20.0

    private const val SKY_LENS = 96.0

    private const val PARALLAX_YAW_DEGREES = 1.6

    private const val PARALLAX_PITCH_DEGREES = 0.45

    private const val PARALLAX_RATE = 6.0

    private const val PARALLAX_REST_RATE = 2.5

    private const val PARALLAX_FOCUS_SHARE = 0.5

    private const val CULL_MARGIN_DEGREES = 8.0f

    private const val DRESS_FLAGS = 18

    private const val REQUEUE_RADIUS = 34

    private const val TICKS_PER_SECOND = 20.0

    private const val MAX_SIM_TICKS = 2400L

    private const val GAZE_WARM_TICKS = 20L

    private const val DAY_TICKS = 24000L

    private const val DEFAULT_CLOCK = 6000L

    private const val HOVER_LINGER_SECONDS = 1.4

    private const val TAG_HEIGHT = 0.045

    private const val TAG_CHAR = 0.013

    private const val TAG_PAD = 0.03

    private const val TAG_YOU = 0.04

    /**
     * Written by start, startSession, enter, tryNext, stopSession, release and abandon. A reload
     * while FAILED goes through release and so resets the phase to IDLE.
     */
    @Volatile
    var phase: Phase = Phase.IDLE
        private set

    /**
     * Compose state, so UI that reads it recomposes. It holds the display name of selected and is
     * written together with it in select.
     */
    var focused: String? by mutableStateOf(null)
        private set

    /**
     * Replaced as a whole in publishFrame, and only when the new list differs by data-class
     * equality. Each published list is built fresh per frame and is not changed after it is handed
     * out.
     */
    @Volatile
    var labels: List<Label> = emptyList()
        private set

    /**
     * Fades in over 0.7 s once the scene time passes overlayDelay, then is multiplied by 1 −
     * 4·departProgress, so a departure hides it by the time it is a quarter done. Example: time
     * 5.2, delay 4.2 and progress 0.1 give min(1, 1.0/0.7)·0.6 = 0.6.
     */
    @Volatile
    var overlayAlpha: Float = 0f
        private set

    /**
     * Rises from 0 to 1 across the 0.75 s departure. On a return from the sky view, arrive sets it
     * to 1 and poseRig runs it back down to 0 over 0.75 s.
     */
    @Volatile
    var departProgress: Float = 0f
        private set

    /**
     * Id of the entry now on stage. findScene uses it to decide whether the current party entry
     * still counts.
     */
    var currentId: String? by mutableStateOf(null)
        private set

    /** The entry behind the avatar now on the stand. */
    private var currentEntry: LobbySceneEntry? = null

    /**
     * The built scene. It is null while idle or loading and after release, and most getters return
     * neutral values in that case.
     */
    private var live: Live? = null

    /**
     * The owner of the stage. stopSession, levelOf, fovOf and bind compare it by identity, so an
     * old session cannot act on a newer one. Its embedded flag and inputs switch much of the
     * behaviour below.
     */
    private var session: LobbySession? = null

    /**
     * tryNext captures this value before its async read. Any later increment (start, startSession,
     * stopSession, release, scrap or the load watchdog) makes onLoaded drop that read.
     */
    private var loadGeneration = 0

    /**
     * Non-null exactly between begin and end. begin refuses to nest while it is set, and
     * onFrameStart restores the client if a frame starts with it still set.
     */
    private var saved: Saved? = null

    /**
     * The open bind handle; bind refuses a second one while this is set.
     */
    private var binding: Binding? = null

    /**
     * Assigned in build as soon as the level exists, before live is set, so isSceneLevel already
     * recognises the level while it is populated and dressed.
     */
    @Volatile
    private var sceneLevel: ClientLevel? = null

    /** Whether the scene's level and camera are swapped into the client right now. */
    @Volatile
    private var swappedIn = false

    /**
     * Registries kept from the scene that entered last. Later loads reuse them instead of calling
     * LobbyRegistries.load again.
     */
    private var cachedRegistries: LobbyRegistries? = null

    /**
     * The avatar the camera leans toward. settleFocus reads it on each pose, and rewind looks it
     * up again by display name after the avatars are rebuilt.
     */
    private var selected: LobbyAvatar? = null

    /**
     * Eases toward 1 while an avatar is selected and toward 0 otherwise. poseRig halves the
     * parallax share with it, and settleLens blends the lens depth by it.
     */
    private val focusBlend = LobbyEase()

    /** The point the camera aims at while a body is held. */
    private val focusAimX = LobbyEase()

    private val focusAimY = LobbyEase()

    private val focusAimZ = LobbyEase()

    /**
     * Offset added to the stage distance: the focus shot's distance minus stage.distance.
     */
    private val focusReach = LobbyEase()

    /**
     * Subject of the last valid focus shot. It stays after the focus is cleared, so settleLens can
     * blend the lens back from it as focusBlend falls.
     */
    private var focusSubject: Vec3? = null

    /**
     * Camera depth handed to LobbySky.upload through the immersion value. It is forced to 96 while
     * the sky view runs.
     */
    private var lensRange = 0.0

    /**
     * Softened pointer offsets in −1..1. poseRig turns them into at most 1.6° of yaw and 0.45° of
     * pitch.
     */
    private val parallaxX = LobbyEase()

    private val parallaxY = LobbyEase()

    /**
     * settleFocus snaps these to zero under reduced motion. cameraEases adds the parallax pair and
     * is snapped by calmCamera and release.
     */
    private val focusEases = arrayOf(focusBlend, focusAimX, focusAimY, focusAimZ, focusReach)

    private val cameraEases = arrayOf(focusBlend, focusAimX, focusAimY, focusAimZ, focusReach, parallaxX, parallaxY)

    /**
     * Start of the departure push in Util.getNanos units, 0 when there is none. A non-zero value
     * blocks focus changes, switchTo, pointer parallax and a second depart.
     */
    private var departNanos = 0L

    /**
     * Start of the glide back that arrive begins, 0 when there is none. poseRig clears it once the
     * glide completes.
     */
    private var returnNanos = 0L

    /**
     * The push the return glide starts from. It is lastPush when arrive caught a departure midway,
     * and 0 for a return from the sky view.
     */
    private var returnPush = 0.0

    /**
     * The push applied by the latest pose, read by arrive.
     */
    private var lastPush = 0.0

    /**
     * Start of the sky view, set by engageSky. While it is non-zero, poseRig replaces the camera
     * with a slow rise above skyBase.
     */
    private var skyNanos = 0L

    /**
     * Whether the running return glide comes down from the sky view. That lengthens the glide to
     * 0.75 s and rewinds departProgress.
     */
    private var skyReturn = false

    /**
     * Start of the white-out, stamped by the first whiteOut call.
     */
    private var outNanos = 0L

    /**
     * Eye position the sky view rises from; skyYaw is its starting heading.
     */
    private var skyBase = Vec3(0.0, 0.0, 0.0)

    private var skyYaw = 0.0

    /**
     * Set when holdForJoin stalls a join. keep and held report a hold only while it is set and a
     * scene exists.
     */
    private var joinHeld = false

    /**
     * The object that asked to hold through keep. letGo clears it only for that same object, and
     * shown keeps the scene visible while that object is the current screen.
     */
    private var heldFor: Any? = null

    /**
     * Pointer position at the last clear. focus ignores a hover reported at this same position.
     */
    private var restedPointer: Pair<Double, Double>? = null

    /**
     * Pointer position when the current focus was taken. A release is armed only while the pointer
     * still sits here, and settlePointer clears the focus once the pointer moves.
     */
    private var focusPointer: Pair<Double, Double>? = null

    /**
     * Set when a hover ends without pointer motion. settlePointer then clears the focus on the
     * next move, or when the pointer leaves the window, instead of at once.
     */
    private var releasing = false

    /**
     * Rewritten by every pose: 34 at rest, up to 96 at the peak of a departure. cameraFov and
     * cullingFov report it only while swapped in.
     */
    private var currentFov = CAMERA_FOV

    /**
     * Camera-to-aim distance of the latest pose, or the stage distance during the sky view. The
     * fog bands and waveAim are measured from it.
     */
    private var currentDistance = FIRST_DISTANCE

    /**
     * Entries still to try, in order. tryNext takes from the front, and an empty queue ends the
     * chain.
     */
    private val attempts = ArrayDeque<LobbySceneEntry>()

    /**
     * Set when reload arrives mid-load, so enter releases the scene right after building it.
     */
    private var reloadAfterLoad = false

    /**
     * True while a switchTo load runs over a scene that is still running. Failures then leave the
     * old scene up instead of failing the phase.
     */
    private var switching = false

    /**
     * Whether the running switch should skip the new scene's intro.
     */
    private var quietSwitch = false

    /**
     * Time of the previous pose, used to derive dt. advanceDriven moves it after a long catch-up,
     * so the next pose does not see a large gap.
     */
    private var lastPoseTime = 0.0

    /**
     * Eased camera clearance from interior walls. Infinity means no wall has been measured yet, so
     * the first measurement is taken directly.
     */
    private var wallReach = Double.POSITIVE_INFINITY

    /**
     * Holds the depart callback until the push completes. poseRig then moves it to departed, and
     * onFrameStart runs it at the start of the next frame.
     */
    private var departDone: (() -> Unit)? = null

    private var departed: (() -> Unit)? = null

    /**
     * Seconds after the scene start before the overlay fades in. startupReveal sets it and release
     * resets it to 0.4. A switch sets −0.7, so the overlay is fully opaque from the first frame:
     * (0 + 0.7)/0.7 = 1.
     */
    private var overlayDelay = OVERLAY_SECONDS

    /**
     * A skip requested before the scene started. publishFrame applies it through jumpOpening at
     * the start.
     */
    private var skipPending = false

    /** The run driving the scene, if any. */
    @Volatile
    private var driven: Driven? = null

    /** Whether motion follows the simulated tick rather than wall time. */
    private var simulating = false

    /**
     * Keeps the input failure warning to one log line until release clears the flag.
     */
    private var inputsFailed = false

    /**
     * The label under the driven pointer. leftTag and leftAt record the label it last left and
     * when, in driven elapsed seconds.
     */
    private var hoveredTag: String? = null

    private var leftTag: String? = null

    private var leftAt = 0.0

    /**
     * Guards abandon against re-entry when its own cleanup fails again.
     */
    private var abandoning = false

    /**
     * Ticks the current load has run. tryNext resets it, and watchLoading gives up at 400.
     */
    private var loadingTicks = 0

    /**
     * True only while build runs. enter clears it in a finally, so a throwing build does not leave
     * it set.
     */
    @Volatile
    var building = false
        private set

    /**
     * Completion check for a reload noted through noteReload. While it reports false, shown hides
     * the scene.
     */
    @Volatile
    private var reloadDone: BooleanSupplier? = null

    /**
     * One projector reused by every frame; its begin must run before project in each frame.
     */
    private val projector = Projector()

    /**
     * True exactly when shown() would return the scene.
     */
    @JvmStatic
    fun showing(): Boolean = shown() != null

    /**
     * False until publishFrame starts the scene.
     */
    fun revealStarted(): Boolean = live?.started ?: false

    /**
     * Sets overlayDelay, which takes effect in the next computed overlayAlpha.
     */
    fun startupReveal(seconds: Double) {
        overlayDelay = seconds
    }

    /**
     * True for an embedded, visible session with a built scene that is not swapped in at this
     * moment.
     */
    @JvmStatic
    fun ownsFrame(): Boolean =
        !swappedIn && embedded && live != null && session?.getVisible() == true

    /**
     * The scene FOV replaces the caller's value only while the scene is swapped in.
     */
    @JvmStatic
    fun cameraFov(original: Float): Float = if (swappedIn) currentFov else original

    /**
     * Culls with at most the caller's FOV, narrowed to the scene FOV plus 8°. Example: a scene at
     * 34 and an original of 70 give 42; at 96 during a departure the original 70 is kept.
     */
    @JvmStatic
    fun cullingFov(original: Float): Float =
        if (swappedIn) minOf(original, currentFov + CULL_MARGIN_DEGREES) else original

    /** Avatars get portrait lighting while the wardrobe is open, cast lighting otherwise. */
    @JvmStatic
    fun lightFor(entity: Entity, original: Int): Int =
        if (swappedIn && entity is LobbyAvatar) {
            // The two light values are returned as they stand; other entities, and any entity
            // outside a swap, keep the caller's value.
            if (LobbyWardrobe.open) PORTRAIT_LIGHT else CAST_LIGHT
        } else {
            original
        }

    /**
     * The swap flag doubles as the signal that scene terrain is being drawn.
     */
    @JvmStatic
    fun terrainActive(): Boolean = swappedIn

    /**
     * Returns the rig only while swapped in, so callers outside a swap see null.
     */
    @JvmStatic
    fun heldRig(): Entity? = if (swappedIn) live?.rig else null

    /**
     * While swapped in, mc.player is the rig, so the player saved by begin decides.
     */
    @JvmStatic
    fun hasRealPlayer(): Boolean =
        if (swappedIn) saved?.player != null else Minecraft.getInstance().player != null

    /**
     * waveTicks divided by 20, giving seconds on the looped wave clock.
     */
    @JvmStatic
    fun waveClock(): Float = (waveTicks() / TICKS_PER_SECOND).toFloat()

    @JvmStatic
    fun waveAim(): Float = currentDistance

    /**
     * Shadows shrink to 8% while scene terrain is drawn, so a 16-block distance becomes 1.28.
     */
    @JvmStatic
    fun shadowDistance(distance: Double): Double =
        if (terrainActive()) distance * SHADOW_REACH else distance

    /**
     * Collected into a HashSet, so a texture worn by several avatars is listed once.
     */
    fun wornTextures(): Set<Identifier> =
        (live?.avatars ?: emptyList()).flatMapTo(HashSet()) { avatar ->
            (avatar as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().equipped().map { it.cosmetic.texture }
        }

    /** The avatar of player [uuid] in the live scene, for emotes to play on; null when it has none. */
    fun emoteAvatar(uuid: UUID): LobbyAvatar? = live?.avatars?.find { it.uuid == uuid }

    /**
     * A driven scene counts simulated ticks. Otherwise this is elapsed seconds times 20,
     * truncated, so 3.27 s reads as tick 65.
     */
    fun tick(): Long {
        val scene = live
        return if (scene != null && driven != null) scene.simTick else (elapsed() * TICKS_PER_SECOND).toLong()
    }

    /**
     * While advanceDriven is stepping, motion follows simTick, so emotes and gaze advance with
     * each simulated tick rather than with the wall clock.
     */
    fun motionSeconds(): Double = if (simulating) tick() / TICKS_PER_SECOND else elapsed()

    fun drivenReveal(): LobbyReveal? = driven?.reveal

    /**
     * Returns null unless the scene is shown and has a local avatar. The first argument is passed
     * as 1, and currentId falls back to an empty string.
     */
    fun state(): LobbyState? {
        val scene = shown() ?: return null
        val local = scene.avatars.firstOrNull { it.isLocal } ?: return null
        val others = scene.avatars.filterNot { it.isLocal }.map { avatar ->
            // Avatars resting on one of the stage's slots belong to the party.
            val role = if (scene.stage.slots.any { it === avatar.rest }) AvatarRole.PARTY else AvatarRole.BACKGROUND
            Avatar(avatar.uuid, avatar.displayName, role)
        }
        return LobbyState(
            1,
            currentId ?: "",
            LobbyReveal.active.id,
            elapsed(),
            scene.mood.clock,
            Avatar(local.uuid, local.displayName, AvatarRole.SELF),
            Collections.unmodifiableList(others),
        )
    }

    /**
     * False without a session.
     */
    private val embedded get() = session?.embedded ?: false

    /**
     * Starts only from IDLE. With a world loaded it returns after resetting the switch flags but
     * before changing the phase.
     */
    fun start() {
        if (phase != Phase.IDLE) return
        switching = false
        reloadAfterLoad = false
        // never covering a real world
        if (Minecraft.getInstance().level != null) return
        // Invalidates any read still in flight from an earlier chain.
        loadGeneration++
        session = LobbySession(LobbyMode.STANDALONE, null)
        attempts.clear()
        // LobbySceneStore.queue supplies the order of fallbacks that tryNext works through.
        attempts.addAll(LobbySceneStore.queue())
        phase = Phase.LOADING
        LobbyFriends.refresh()
        tryNext()
    }

    /**
     * Returns a fixed 150 once a started scene's reveal has waves turned off, so anything timed
     * from this clock stops advancing.
     */
    fun waveSeconds(): Double {
        val scene = live
        // with waves turned off a started scene holds still
        return if (scene == null || !scene.started || LobbyReveal.active.waves) seconds() else 150.0
    }

    /**
     * Adds an extra 2 s, front-loaded into the first 2.5 s, so the intro runs fast early and
     * reaches normal speed at 2.5 s. With f = raw/2.5 clamped to 0..1: raw 0 gives 0, raw 1.25
     * gives 1.25 + 2·0.5·1.5 = 2.75, raw 2.5 gives 4.5, and after that the result is raw + 2. The
     * starting rate is 1 + 4/2.5 = 2.6 times real time.
     */
    fun seconds(): Double {
        val raw = elapsed()
        val f = (raw / 2.5).coerceIn(0.0, 1.0)
        return raw + 2.0 * f * (2.0 - f)
    }

    /**
     * Runs from 0 to 1 over the first 2.5 s of raw elapsed time.
     */
    fun introProgress(): Float = (elapsed() / 2.5).toFloat().coerceIn(0f, 1f)

    /**
     * Zero when nothing is live or before the scene starts. A driven host's elapsed value takes
     * precedence over the wall clock.
     */
    private fun elapsed(): Double {
        val scene = live ?: return 0.0
        // driven hosts count their own elapsed time instead of the wall clock
        return driven?.elapsed
            ?: if (scene.started) (Util.getNanos() - scene.startNanos) / 1e9 else 0.0
    }

    private fun waveTicks(): Double {
        val scene = live
        // With waves off after the start, the clock holds at tick 3000.
        if (scene != null && scene.started && !LobbyReveal.active.waves) return 3000.0
        val t = seconds() * 20.0
        val flickers = 23000.0
        // Runs linearly to tick 23000, then loops through 3000..23000. Example: seconds() of 1250
        // gives t = 25000, and 3000 + (22000 mod 20000) = 5000.
        return if (t < flickers) t else 3000 + (t - 3000) % (flickers - 3000)
    }

    /**
     * True while loading, or from build until five seconds after the start (the wait before the
     * start included), unless a skip is pending.
     */
    fun introPlaying(): Boolean =
        !skipPending && (
            phase == Phase.LOADING ||
                (phase == Phase.READY && live.let { it != null && (!it.started || elapsed() < 5.0) })
            )

    // jumps the opening to its end, every actor home
    fun skipIntro(): Boolean {
        // Refuses while driven, once the intro is over, or once the overlay is fully opaque. It
        // returns true when a skip was applied or queued.
        if (driven != null || !introPlaying() || overlayAlpha >= 1f) return false
        // Before the start the skip is only queued, and publishFrame applies it when the scene
        // starts.
        live.let { if (it != null && it.started) jumpOpening(it) else skipPending = true }
        return true
    }

    /**
     * Moves startNanos at least 5 s into the past, so elapsed() lands beyond the opening.
     */
    private fun jumpOpening(scene: Live) {
        skipPending = false
        // push the start back past the five second intro
        scene.startNanos = min(scene.startNanos, Util.getNanos() - 5_000_000_000L)
        LOBBY_LOGGER.debug("Intro skipped")
        // Each avatar stops its emote, stands, and is moved to the end of its arrival at once.
        scene.avatars.forEach {
            (it as PlayerEmotesAccess).`polyplus$emoteController`().stop()
            it.pose = Pose.STANDING
            it.arriveNow()
        }
        // One entity tick applies the new poses. Outside a swap, begin installs the scene level
        // for that tick, and end runs only if this call installed it.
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

    /**
     * The single point through which tickScene, advanceDriven and jumpOpening tick the scene
     * entities.
     */
    private fun tickSceneEntities(level: ClientLevel) {
        LobbyEntities.tick(level)
    }

    // driven hosts supply their own pointer, otherwise the real cursor
    private fun pointer(mc: Minecraft): Pair<Double, Double> =
        driven?.let { it.mouseX.toDouble() to it.mouseY.toDouble() }
            ?: (LobbyCompat.mouseX(mc) to LobbyCompat.mouseY(mc))

    // hover moves the camera only once the pointer has moved since it last rested
    fun focus(name: String?) {
        // Hover changes are ignored while departing or returning, so the camera path is not
        // disturbed.
        if (cameraLeaving()) return
        val mc = Minecraft.getInstance()
        val point = pointer(mc)
        // A null name means the hover ended.
        if (name == null) {
            // pointer unchanged since the focus was taken: release instead of clearing at once
            if (selected != null && point == focusPointer) {
                releasing = true
                return
            }
            // Clearing records where the pointer rested.
            restedPointer = point
        } else if (point == restedPointer) return
        // A hover reported at the rest position is ignored until the pointer moves. A name that
        // matches no avatar selects null, which clears the focus.
        select(name?.let { live?.avatars?.find { a -> a.displayName == it } }, point)
    }

    /**
     * Records the pointer as rested, so a later hover at the same spot does nothing, and drops the
     * selection without waiting for a release.
     */
    fun clearFocus() {
        if (cameraLeaving()) return
        val mc = Minecraft.getInstance()
        val point = pointer(mc)
        restedPointer = point
        select(null, point)
    }

    /**
     * True from depart until arrive, and from arrive until the return glide ends.
     */
    private fun cameraLeaving() = departNanos != 0L || returnNanos != 0L

    /**
     * Updates selected, focused and focusPointer together and disarms any pending release.
     */
    private fun select(next: LobbyAvatar?, pointer: Pair<Double, Double>) {
        if (next != selected) LOBBY_LOGGER.debug("Focus {}", next?.displayName)
        selected = next
        focused = next?.displayName
        focusPointer = pointer
        releasing = false
    }

    /**
     * With no scene, done runs at once. While a departure already runs, the call returns without
     * storing its callback, so the first callback stays the one that runs.
     */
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
        // poseRig measures the push and departProgress from this stamp.
        departNanos = Util.getNanos()
        departDone = done
    }

    // a failing scene store counts as unavailable
    fun available(): Boolean = try {
        LobbySceneStore.bundledScenes.isNotEmpty()
    } catch (_: Throwable) {
        false
    }

    /**
     * Also true when LobbyPipelines reports its pipelines are not compiled.
     */
    fun cannotRun(): Boolean = phase == Phase.FAILED || !LobbyPipelines.compiled()

    /**
     * With the sky view engaged, the return starts from push 0 but rewinds departProgress from 1.
     * A departure caught with push left glides back from that push. Otherwise any departure simply
     * stops.
     */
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
        // A value of 1 keeps the veil and overlay down at the start of a sky return.
        departProgress = if (skyReturn) 1f else 0f
        departDone = null
        departed = null
        // When a return glide was just started, cameraLeaving makes this clear a no-op, and
        // poseRig clears the focus when the glide finishes.
        clearFocus()
    }

    // only hold while the menu itself is on screen, otherwise the join goes through untouched
    @JvmStatic
    fun holdForJoin(): Boolean {
        val mc = Minecraft.getInstance()
        // Only a ready scene that is not embedded, swapped in or driven can hold a join; in every
        // other case the join passes through.
        if (live == null || phase != Phase.READY || embedded || saved != null || driven != null) return false
        // A join is also not held when a world, a connection or an integrated server already
        // exists.
        if (mc.level != null || mc.connection != null || mc.singleplayerServer != null) return false
        if (ClientPlatform.currentScreen() !is PolyPlusLobbyScreen) return false
        // Starts the departure with an empty callback. poseRig engages the sky view once the push
        // completes while joinHeld is set.
        if (departNanos == 0L) depart {}
        joinHeld = true
        return true
    }

    /** True when the caller must hold its action, the owner releases it through letGo */
    fun keep(owner: Any): Boolean {
        if (!joinHeld || live == null) return false
        // The latest caller becomes the owner, and an earlier owner can no longer letGo.
        heldFor = owner
        return true
    }

    fun letGo(owner: Any) {
        if (heldFor === owner) heldFor = null
    }

    fun held() = joinHeld && live != null

    /**
     * The white-out takes precedence over the sky reveal, which takes precedence over the
     * departure. The white-out rises 0→1 over 0.3 s and the sky reveal falls 1→0 over 0.7 s. A
     * departure uses departProgress squared, so 0.5 gives 0.25.
     */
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
        // Stamped only once; repeated calls keep the first time, so the 0.3 s runs from the first
        // call.
        if (outNanos == 0L) outNanos = Util.getNanos()
        return true
    }

    /**
     * True from 0.3 s after the white-out began.
     */
    fun whitedOut() = outNanos != 0L && (Util.getNanos() - outNanos) / 1e9 >= 0.3

    /**
     * Smoothstep 3t² − 2t³ on t clamped to 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private fun smooth(t0: Double): Float {
        val t = t0.coerceIn(0.0, 1.0)
        return (t * t * (3 - 2 * t)).toFloat()
    }

    @JvmStatic
    fun onFrameStart() {
        StartupOverlay.onFrame()
        LobbyAmbience.onFrame()
        // A swap still open here is closed before anything else runs this frame.
        if (saved != null) {
            LOBBY_LOGGER.warn("Lobby swap was left open, restoring the client")
            end()
        }
        // departed is cleared before the callback runs, so each handed-over callback fires only
        // once, even if it throws.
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

    /**
     * Identity match against the scene level, which already works during build.
     */
    fun isSceneLevel(level: Level?): Boolean = level != null && level === sceneLevel

    // party scenes first, then the usable and bundled ones; an entry whose file is gone is not found
    fun findScene(id: String): LobbySceneEntry? {
        // The scene now on stage counts only when it came from a party and is still current.
        val shown = currentEntry?.takeIf { it.origin == "party" && it.id == currentId }
        val followed = PartyScene.startEntries().filter { it.origin == "party" }
        // Search order: the capture return entry, the current party scene, the followed party
        // scenes, then usable and bundled store scenes. The first id match wins.
        val entry = (listOfNotNull(LobbyCapture.returnEntry(), shown) + followed).firstOrNull { it.id == id }
            ?: LobbySceneStore.usableScene(id)
            ?: LobbySceneStore.bundledScenes.firstOrNull { it.id == id }
            ?: return null
        // Party entries carry a direct path; the store resolves the others. A null path skips the
        // existence check.
        val file = if (entry.origin == "party") Path.of(entry.file) else LobbySceneStore.fileOf(entry)
        return entry.takeIf { file == null || Files.exists(file) }
    }

    /**
     * Result of the async read: the entry with its dimension applied, its NBT root and the
     * registries to build with.
     */
    private class Loaded(val entry: LobbySceneEntry, val root: CompoundTag, val registries: LobbyRegistries)

    /**
     * Starts a session on [sceneId], ending any earlier one. Returns null when
     * no such scene exists.
     */
    fun startSession(sceneId: String, inputs: LobbyInputs, mode: LobbyMode): LobbySession? {
        val entry = findScene(sceneId) ?: return null
        /**
         * Any earlier session is ended first, and a scene still live afterwards is released as
         * well.
         */
        session?.let { stopSession(it) }
        if (live != null) stop()
        val owner = LobbySession(mode, inputs)
        /**
         * Orphans any load left over from a previous chain.
         */
        loadGeneration++
        session = owner
        switching = false
        reloadAfterLoad = false
        attempts.clear()
        attempts.add(entry)
        phase = Phase.LOADING
        LobbyFriends.refresh()
        tryNext()
        return owner
    }

    /**
     * Ends [owner]'s session if it owns the stage: a built scene is stopped,
     * a load still in flight is abandoned.
     */
    fun stopSession(owner: LobbySession) {
        // Only the owning session may stop; a stale session's call has no effect.
        if (owner !== session) return
        if (live != null) {
            stop()
            return
        }
        // Abandons the in-flight read by making its generation stale.
        loadGeneration++
        session = null
        attempts.clear()
        phase = Phase.IDLE
        owner.finish(LobbyPhase.IDLE)
    }

    /** The scene level while [owner] owns the stage. */
    fun levelOf(owner: LobbySession): ClientLevel? =
        if (owner === session) live?.level else null

    /** The scene FOV for [owner], while its scene is built and visible. */
    fun fovOf(owner: LobbySession): OptionalDouble =
        if (owner === session && live != null && owner.getVisible()) {
            OptionalDouble.of(currentFov.toDouble())
        } else {
            OptionalDouble.empty()
        }

    /**
     * Attaches the scene level to the client for [owner]. Closing the returned
     * handle restores the level that was attached before; it does nothing when
     * no binding was made.
     */
    fun bind(owner: LobbySession): AutoCloseable {
        val scene = live
        // Returns a no-op handle to non-owners, when no scene is built, or while another bind is
        // open, so binds do not nest.
        if (owner !== session || scene == null || binding != null) return AutoCloseable {}
        val mc = Minecraft.getInstance()
        val bound = Binding(mc.level)
        binding = bound
        // If attaching fails, the previous level is reattached on a best-effort basis and the
        // original error is rethrown.
        try {
            attach(mc, scene.level, scene)
        } catch (t: Throwable) {
            binding = null
            runCatching { attach(mc, bound.previous, null) }
            throw t
        }
        // Closing runs unbind, which ignores the call once another bind has replaced this one.
        return AutoCloseable { unbind(bound) }
    }

    /** Restores the level that was attached before [bound] was made. */
    private fun unbind(bound: Binding) {
        // A handle from an earlier bind does nothing.
        if (binding !== bound) return
        binding = null
        attach(Minecraft.getInstance(), bound.previous, null)
    }

    /**
     * Points the level sink, particle engine and renderer at [level]. While a
     * [scene] is attached the server render distance is widened for the
     * handover, then restored; chunks are requeued around the scene anchor or
     * the camera.
     */
    private fun attach(mc: Minecraft, level: ClientLevel?, scene: Live?) {
        val distance = reach(mc)
        // The widened distance applies only while setLevel runs; the finally restores the old
        // value even if setLevel throws.
        if (scene != null) setReach(mc, 8)
        try {
            LobbyCompat.levelSink(mc).setLevel(level)
        } finally {
            setReach(mc, distance)
        }
        // A scene with its own particle engine leaves the shared one alone.
        if (live?.particles == null) {
            mc.particleEngine.setLevel(level)
        }
        mc.gameRenderer.setLevel(level)
        // Detaching to null needs no chunk requeue.
        if (level == null) return
        // Chunks are requeued around the scene anchor when attaching the scene, otherwise around
        // the camera entity or player. With neither, chunk 0,0 is used.
        val anchor = when {
            scene != null -> LobbyCompat.chunkOf(LobbyCompat.blockAt(scene.stage.anchor))
            else -> {
                val eye = mc.cameraEntity ?: mc.player
                if (eye != null) LobbyCompat.chunkOf(eye.blockPosition()) else null
            }
        }
        // 34 is the chunk radius passed to the requeue.
        LobbyCompat.requeueChunks(mc, level, anchor?.x ?: 0, anchor?.z ?: 0, 34)
    }

    /** The server render distance the client currently uses. */
    private fun reach(mc: Minecraft): Int = (mc.options as OptionsAccessor).`polyplus$serverRenderDistance`()

    private fun setReach(mc: Minecraft, reach: Int) = mc.options.setServerRenderDistance(reach)

    /** Outside embedded mode particles are always allowed; embedded, only once the scene has its own engine. */
    fun particlesAllowed(): Boolean = !embedded || live?.particles != null

    /**
     * Rebuilds the scene. Ignored while embedded or while a session with
     * inputs owns the stage.
     */
    fun reload() {
        // Embedded or input-driven sessions ignore reloads, because their owner controls the
        // scene.
        if (embedded || session?.inputs != null) return
        when (phase) {
            // Mid-load the reload is deferred: enter builds the scene and then releases it at
            // once.
            Phase.LOADING -> reloadAfterLoad = true
            // Releasing a ready scene returns to IDLE; a FAILED phase with no scene also resets to
            // IDLE through release.
            Phase.READY, Phase.FAILED -> stop()
            Phase.IDLE -> Unit
        }
    }

    /**
     * Loads [entries] in order in place of the running scene, which keeps
     * running until a replacement is built. Returns false when no switch can
     * start now.
     */
    fun switchTo(vararg entries: LobbySceneEntry, quiet: Boolean = false): Boolean {
        // A switch needs a READY scene that is not embedded or input-driven, with no switch,
        // departure or wardrobe in progress.
        if (phase != Phase.READY || switching || departNanos != 0L || LobbyWardrobe.open || embedded || session?.inputs != null) return false
        switching = true
        quietSwitch = quiet
        attempts.clear()
        attempts.addAll(entries)
        tryNext()
        return true
    }

    /** Loads the next entry in [attempts] off-thread, or ends the chain when none is left. */
    private fun tryNext() {
        // Each attempt gets the full 400-tick budget of watchLoading.
        loadingTicks = 0
        // An empty queue ends the chain.
        val entry = attempts.removeFirstOrNull() ?: return run {
            // Every entry failed: a failed switch keeps the current scene running.
            if (switching) switching = false else {
                phase = Phase.FAILED
                session?.finish(LobbyPhase.FAILED)
            }
        }
        val mc = Minecraft.getInstance()
        // Captured before the read, so onLoaded can tell whether a newer chain took over.
        val generation = loadGeneration
        val future = CompletableFuture.supplyAsync({
            val root = LobbySceneStore.read(entry)
            // A scene saved by another game version fails the read, and the chain moves on to the
            // next entry.
            check(LobbySnapshot.compatible(root, entry.bundled)) { "Scene ${entry.id} was saved by another game version" }
            val resolved = LobbySnapshot.withDimension(entry, root)
            // Registries are loaded on the I/O pool only when no earlier scene provided them.
            val registries = cachedRegistries ?: LobbyRegistries.load()
            Loaded(resolved, root, registries)
        }, Util.ioPool())
        // Completion, success or failure, runs on the executor from LobbyCompat.mainExecutor,
        // where enter touches the client.
        future.whenCompleteAsync({ loaded, error ->
            onLoaded(generation, entry, mc, loaded, error)
        }, LobbyCompat.mainExecutor(mc))
    }

    /** Logs a failed load and moves on to the next entry. */
    private fun fail(entry: LobbySceneEntry, error: Throwable) {
        // Logs the error with the entry id and continues the chain. The phase turns FAILED only
        // when the queue runs dry.
        LOBBY_LOGGER.warn("Scene {} did not load", entry.id, error)
        tryNext()
    }

    /** Builds a freshly loaded scene and puts it on the stage. */
    private fun enter(mc: Minecraft, loaded: Loaded) {
        // A switch stops the running scene only now that its replacement has loaded.
        if (switching) {
            switching = false
            // The scene being replaced is gone or a world was joined: drop the switch.
            if (phase != Phase.READY || mc.level != null) return
            stop()
            // The switched scene shows its overlay fully at once, and a quiet switch also skips
            // its intro.
            overlayDelay = -0.7
            skipPending = quietSwitch
        }
        // The client already joined a world: give up the scene.
        if (mc.level != null && !embedded) {
            // The session is finished as IDLE and released, so no scene appears over the world.
            reloadAfterLoad = false
            phase = Phase.IDLE
            session?.finish(LobbyPhase.IDLE)
            session = null
            return
        }
        Util.getNanos()
        // Cached for later loads. bindStaticTags applies the registries' tags before the build
        // uses them.
        cachedRegistries = loaded.registries
        loaded.registries.bindStaticTags()
        building = true
        val created = try {
            build(mc, loaded)
        } finally {
            building = false
        }
        currentId = loaded.entry.id
        currentEntry = loaded.entry
        LobbyReveal.next()
        // An embedded scene gets its own particle engine, so the shared engine stays on the host
        // level; attach and particlesAllowed check for it.
        if (embedded) {
            created.particles = ParticleEngine(
                created.level,
                (mc.particleEngine as ParticleEngineAccessor).`polyplus$resources`(),
            )
        }
        // A driven scene starts at once instead of waiting for frames in publishFrame.
        if (driven != null) {
            created.started = true
        }
        // live and READY are set only after the build succeeded, so a throwing build leaves no
        // live scene behind for onLoaded's failure path.
        live = created
        sceneLevel = created.level
        phase = Phase.READY
        session?.markBuilt()
        LobbyEvents.built(created.level)
        // A reload requested while loading releases the freshly built scene right away.
        if (reloadAfterLoad) {
            reloadAfterLoad = false
            stop()
            return
        }
    }

    private fun build(mc: Minecraft, loaded: Loaded): Live {
        val registries = loaded.registries.access
        // The cookie sets up an offline listener with the client profile, a fresh telemetry
        // session id, the loaded registries, default feature flags and empty server data.
        val cookie = CommonListenerCookie(
            LevelLoadTracker(),
            mc.gameProfile,
            mc.telemetryManager.createWorldSessionManager(false, null, null, UUID.randomUUID()),
            registries,
            FeatureFlags.DEFAULT_FLAGS,
            "polyplus-lobby",
            null,
            null,
            mapOf(),
            null,
            mapOf(),
            ServerLinks.EMPTY,
            mapOf(),
            false,
        )
        // Built through LobbyCompat.quietly over the offline connection that LobbyCompat supplies.
        val listener = LobbyCompat.quietly {
            ClientPacketListener(
                mc,
                LobbyCompat.offlineConnection(),
                cookie,
            )
        }
        // The dimension type must exist in the loaded registries.
        val dimension = when (loaded.entry.realm) {
            LobbyRealm.NETHER -> BuiltinDimensionTypes.NETHER to Level.NETHER
            LobbyRealm.END -> BuiltinDimensionTypes.END to Level.END
            LobbyRealm.OVERWORLD -> BuiltinDimensionTypes.OVERWORLD to Level.OVERWORLD
        }.let { (type, id) -> registries.lookupOrThrow(Registries.DIMENSION_TYPE).getOrThrow(type) to id }
        val root = loaded.root
        // Chunk radius around the anchor; 6 when the save stores none.
        val radius = root.getIntOr("radius", 6)
        // A chunk radius of radius + 2 leaves room for the radius + 1 ring that populate fills.
        // The remaining arguments are simulation distance 2, not a debug world, seed 0 and sea
        // level 63.
        val level = ClientLevel(
            listener,
            ClientLevel.ClientLevelData(Difficulty.PEACEFUL, false, false),
            dimension.second,
            dimension.first,
            radius + 2,
            2,
            LobbyCompat.levelSink(mc),
            false, // not a debug world
            0L,
            63,
        )
        sceneLevel = level
        // A standalone scene attaches the level to the client renderers right away, attaching with
        // server distance 8 and then setting it to 0.
        if (!embedded) {
            setReach(mc, 8)
            LobbyCompat.levelSink(mc).setLevel(level)
            mc.particleEngine.setLevel(level)
            mc.gameRenderer.setLevel(level)
            setReach(mc, 0)
        }
        // A save without an anchor fails the build, and the chain moves on.
        val anchorCoords = root.optIntArray("anchor") ?: error("Required value was null.")
        val anchor = BlockPos(anchorCoords[0], anchorCoords[1], anchorCoords[2])
        // The anchor's chunk becomes the view centre that populate works around.
        val center = LobbyCompat.chunkOf(anchor)
        populate(level, root, center, radius)
        val gameMode = MultiPlayerGameMode(mc, listener)
        // The rig is a local player created by the game mode in the scene level, with fresh stats,
        // recipe book and item activation.
        val rig = gameMode.createPlayer(
            level,
            StatsCounter(),
            ClientRecipeBook(),
            ItemActivation(),
        )
        // No physics, so poseRig can place the camera anywhere without collision.
        rig.noPhysics = true
        // Fixed entity id for the scene's player.
        rig.id = 1347174745
        return finishBuild(mc, loaded, listener, level, gameMode, rig, anchor)
    }

    /**
     * Builds the live scene for [loaded] in [level] at [anchor], with [rig] standing
     * in as the player while it runs.
     */
    private fun finishBuild(
        mc: Minecraft,
        loaded: Loaded,
        listener: ClientPacketListener,
        level: ClientLevel,
        gameMode: MultiPlayerGameMode,
        rig: LocalPlayer,
        anchor: BlockPos
    ): Live {
        // The whole setup runs with the rig in the player slot when the client has none.
        return standingIn(mc, rig) build@{
            // Inputs are sampled first because sceneClock, the cast and drive all read driven.
            sample(mc)
            val root = loaded.root
            // A saved stage is restored as it was; otherwise one is built at the anchor.
            val stage = (root.optCompound("stage")
                ?.let { LobbyStage.restore(level, it) }
                ?: LobbyStage.build(level, anchor))
                ?: error("Scene ${loaded.entry.id} has no place for the party")

            // The clock the scene was captured at; 0 when the save stored none.
            val captured = root.getLongOr("time", 0L)
            // The mood is derived from the block at the stage aim, the scene clock, whether the
            // stage is indoors, and the realm.
            val mood = LobbyMood.of(
                level, LobbyCompat.blockAt(stage.aim), sceneClock(captured),
                stage.interior, realm = loaded.entry.realm
            )
            // LobbySky receives the same mood the level clock was set from.
            applyTime(level, mood)
            LobbySky.mood = mood
            // posts records the original blocks under each lantern, so syncTime can put them back.
            val posts = dress(level, stage, mood)

            // A driven host supplies the cast; otherwise the friend list does.
            val cast = driven?.cast ?: LobbyFriends.cast()
            val avatars = spawnAvatars(mc, level, listener, stage, cast)
            // Spectral avatars are left out of the entrance plan's summon list but still passed in
            // the full roster.
            val summon = avatars.filterNot { it.spectral }
            // The entrance plan gets restingView as a time-to-view function, so arrivals can be
            // placed against the craning camera.
            LobbyEntrance.plan(level, summon, avatars) { restingView(mc, stage, it) }
            val scene = Live(
                listener, level, gameMode,
                rig, stage, stage.portraitShot(level),
                avatars.toMutableList(), mood, captured, posts
            )
            // Entities stored with the scene become its props; a failed load adds none.
            val staged = runCatching { LobbyEntities.load(level, root, stage) }
                .getOrElse { emptyList() }
            // Props wait in this list until stageProps sees their column revealed.
            scene.props += staged

            // A failure here does not stop the scene from showing.
            runCatching { LobbyHerobrine.onSceneShown(level, stage) }

            scene
        }
    }

    /**
     * Runs [block] with [rig] standing in as the player when there is none, and
     * clears the slot again afterwards unless something else took it meanwhile.
     */
    private inline fun <T> standingIn(mc: Minecraft, rig: LocalPlayer, block: () -> T): T {
        // An existing player keeps its slot and the block runs as it is.
        if (mc.player != null) return block()
        mc.player = rig
        return try {
            block()
        } finally {
            // Clears the slot only while it still holds the rig.
            if (mc.player == rig) mc.player = null
        }
    }

    /**
     * The clock the scene runs at: the driven one if set, otherwise the captured
     * clock as moved on by the lobby antics.
     */
    private fun sceneClock(captured: Long): Long {
        val driven = driven
        return if (driven != null) driven.clock else LobbyAntics.clock(LobbyTime.clock(captured))
    }

    /** Moves a running scene's mood to the current clock, rehanging the lanterns when night turns. */
    private fun syncTime(scene: Live) {
        // Only overworld moods follow the clock.
        if (scene.mood.realm != LobbyRealm.OVERWORLD) return
        val clock = sceneClock(scene.captured)
        // Nothing changes unless the clock moved since the last tick.
        if (clock == scene.mood.clock) return
        val level = scene.level
        // The lantern count is only re-rolled when the night turns.
        val lanterns = if (LobbyMood.darkAt(clock) == scene.mood.dark) scene.mood.lanterns else null
        // Indoors the mood is copied with the new clock. Outdoors it is recomputed from the aim
        // block, passing the old lantern count when the darkness did not flip.
        val next = if (scene.stage.interior) {
            // Indoors only the clock changes.
            scene.mood.copy(clock = clock)
        } else {
            LobbyMood.of(level, LobbyCompat.blockAt(scene.stage.aim), clock, knownLanterns = lanterns)
        }
        // The lantern count stays fixed unless the darkness flips.
        val mood = if (next.dark == scene.mood.dark) next.copy(lanterns = scene.mood.lanterns) else next
        // When night turns, the old posts are undone newest first, so a position recorded more
        // than once ends at its earliest saved state. Then the new count is hung, and the
        // foreground is cleared and relit.
        if (next.dark != scene.mood.dark) {
            for ((pos, state) in scene.posts.asReversed()) level.setBlock(pos, state, 18)
            scene.posts.clear()
            scene.posts += hang(level, scene.stage, mood.lanterns)
            clearForeground(level, scene.stage)
            relight(level)
        }
        applyTime(level, mood)
        LobbySky.mood = mood
        scene.mood = mood
    }

    /** Puts [mood]'s clock on the level; overworld scenes only. */
    private fun applyTime(level: ClientLevel, mood: LobbyMood) {
        if (mood.realm != LobbyRealm.OVERWORLD) return
        // The hour goes to the default clock of this level's dimension.
        val clock = level.dimensionType().defaultClock().orElse(null) ?: return
        // The level's game time is zeroed, and the dimension's default clock is set to the mood's
        // hour with both float arguments at zero.
        level.setTimeFromServer(0L)
        level.clockManager()
            .handleUpdates(0L, mapOf(clock to ClockNetworkState(mood.clock, 0.0f, 0.0f)))
    }

    /** Hangs the lantern line for [mood] and brings the scene's light up to it. */
    private fun dress(
        level: ClientLevel,
        stage: LobbyStage,
        mood: LobbyMood
    ): MutableList<Pair<BlockPos, BlockState>> {
        val posts = hang(level, stage, mood.lanterns)
        clearForeground(level, stage)
        relight(level)
        return posts
    }

    /**
     * Sets up to [count] of the stage's lantern posts, returning each position
     * with the block that stood there before.
     */
    private fun hang(level: ClientLevel, stage: LobbyStage, count: Int): MutableList<Pair<BlockPos, BlockState>> {
        val posts = mutableListOf<Pair<BlockPos, BlockState>>()
        val fence = Blocks.SPRUCE_FENCE.defaultBlockState()
        // Each spot gets two fence blocks with a lantern on top. place skips any block that cannot
        // be replaced, so a blocked spot can end up with a partial post.
        for (spot in stage.lanterns.take(count)) {
            place(level, spot, fence, posts)
            place(level, spot.above(), fence, posts)
            place(level, spot.above(2), Blocks.LANTERN.defaultBlockState(), posts)
        }
        return posts
    }

    /** Processes the level's pending light updates. */
    private fun relight(level: ClientLevel) {
        LobbyCompat.drainLight(level)
    }

    /** Clears plants in front of the stage and around each of its slots. */
    private fun clearForeground(level: ClientLevel, stage: LobbyStage) {
        // Offsets are measured from the stage anchor along the stage's forward and right axes.
        val anchor = LobbyCompat.blockAt(stage.anchor)
        val forward = stage.forward()
        val side = stage.right()
        // Searches a 15 × 7 × 15 box around the anchor. A block is cleared when its forward dot
        // product is under 5 (everything behind the anchor counts) and its side dot product is
        // under 7 in size. Example: offsets of 3 forward and 6 sideways are cleared; 6 forward is
        // kept.
        for (pos in LobbyCompat.between(anchor.offset(-7, -3, -7), anchor.offset(7, 3, 7))) {
            val fb = Vec3(pos.x + 0.5 - stage.anchor.x, 0.0, pos.z + 0.5 - stage.anchor.z)
            if (fb.dot(forward) < 5.0 && abs(fb.dot(side)) < 7.0) clearPlant(level, pos)
        }
        // Around every slot, foreground and background alike.
        for (slot in stage.slots + stage.background) {
            // Each slot gets a 3 × 2 × 3 box from its feet up.
            val base = LobbyCompat.blockAt(slot.pos)
            for (pos in LobbyCompat.between(base.offset(-1, 0, -1), base.offset(1, 1, 1))) {
                clearPlant(level, pos)
            }
        }
    }

    /** Clears the block at [pos] if it is a replaceable one such as a plant. */
    private fun clearPlant(level: ClientLevel, pos: BlockPos) {
        val state = level.getBlockState(pos)
        // Only replaceable blocks without fluid are cleared, and never snow.
        if (state.isAir || !state.canBeReplaced() || !state.fluidState.isEmpty || state.`is`(Blocks.SNOW)) return
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18)
    }

    /** Sets [state] at [pos], remembering what stood there - never over a block that cannot be replaced. */
    private fun place(level: ClientLevel, pos: BlockPos, state: BlockState, posts: MutableList<Pair<BlockPos, BlockState>>) {
        val current = level.getBlockState(pos)
        if (!current.canBeReplaced()) return
        // The old state is recorded before overwriting, so the post can be undone.
        posts += pos to current
        level.setBlock(pos, state, 18)
    }

    /**
     * Section edge length; SIZE − 1 = 15 is the full light level the filler layers use.
     */
    private const val SIZE = 16

    /**
     * Chunks in the snapshot are rebuilt section by section and loaded as packet data. Every other
     * chunk within radius + 1 of the centre is loaded empty. Sky light above each column's highest
     * stored section is filled in full, and light is switched on and drained before returning.
     */
    private fun populate(level: ClientLevel, root: CompoundTag, center: ChunkPos, radius: Int) {
        val chunks = level.chunkSource
        val light = level.lightEngine
        val containers = LobbyCompat.containers(level)
        val biomes = level.registryAccess().lookupOrThrow(Registries.BIOME)
        val blocks = level.registryAccess().lookupOrThrow(Registries.BLOCK)
        // native chooses between parsing the block palette directly and converting it through
        // LobbySnapshot.foreignBlocks with the block registry.
        val native = LobbySnapshot.native(root)
        // Highest stored section y per loaded chunk; the keys also mark which chunks came from the
        // snapshot.
        val sky = HashMap<ChunkPos, Int>()

        chunks.updateViewCenter(center.x, center.z)
        for (entry in root.getListOrEmpty("chunks").compounds()) {
            val chunk = entry as CompoundTag
            val pos = ChunkPos(chunk.getIntOr("x", 0), chunk.getIntOr("z", 0))
            // Sections the save omits stay empty.
            val stack = Array(level.sectionsCount) { containers.emptySection() }
            val lighting = ArrayList<Triple<Int, DataLayer?, DataLayer?>>()

            for (section in chunk.getListOrEmpty("sections").compounds()) {
                val y = section.getIntOr("y", 0)
                val index = level.getSectionIndexFromSectionY(y)
                // Sections outside the level's height are skipped.
                if (index !in stack.indices) continue

                val states = section.optCompound("blocks")?.let { tag ->
                    if (native) {
                        @Suppress("UNCHECKED_CAST")
                        (Codec::class.java.cast(containers.blockCodec) as Codec<PalettedContainer<BlockState>>)
                            .parse(NbtOps.INSTANCE, tag).getOrThrow()
                    } else {
                        LobbySnapshot.foreignBlocks(tag, containers.emptyBlocks(), blocks)
                    }
                } ?: containers.emptyBlocks()
                // Biome data is filtered by LobbySnapshot.knownBiomes before the codec parses it.
                val biome = LobbySnapshot.knownBiomes(section.getCompoundOrEmpty("biomes"), biomes)

                @Suppress("UNCHECKED_CAST")
                val biomes1 = (Codec::class.java.cast(containers.biomeCodec) as Codec<PalettedContainerRO<Holder<Biome>>>)
                    .parse(NbtOps.INSTANCE, biome)
                    .getOrThrow()

                stack[index] = LevelChunkSection(states, biomes1)
                // Light layers are kept with their section y and queued only after the column has
                // loaded.
                lighting += Triple(
                    y,
                    LobbySnapshot.readLight(section, "block_light"),
                    LobbySnapshot.readLight(section, "sky_light")
                )
            }

            // A column the chunk source rejects is skipped and left out of sky, so the filler loop
            // loads it empty.
            val column = load(level, pos, stack) ?: continue

            // A chunk with no sections counts as lit from below its bottom section, so every
            // section gets full sky light.
            sky[pos] = if (lighting.isEmpty()) level.minSectionY - 1 else lighting.maxOf { it.first }
            for ((y, block, skyLight) in lighting) {
                val section1 = SectionPos.of(pos, y)
                if (block != null) light.queueSectionData(LightLayer.BLOCK, section1, block)
                if (skyLight != null) light.queueSectionData(LightLayer.SKY, section1, skyLight)
            }

            for (entity in chunk.getListOrEmpty("block_entities").compounds()) {
                val at = LobbyCompat.blockEntityPos(pos, entity)
                // Block entities are created with the block state that the loaded column holds at
                // their position.
                BlockEntity.loadStatic(at, column.getBlockState(at), entity, level.registryAccess())
                    ?.let(column::addAndRegisterBlockEntity)
            }
        }

        // Fill everything the snapshot left out, so every lighting step below has data to work on.
        for (cx in center.x - radius - 1..center.x + radius + 1) {
            for (cz in center.z - radius - 1..center.z + radius + 1) {
                val pos = ChunkPos(cx, cz)
                if (pos in sky) continue
                load(level, pos, Array(level.sectionsCount) { containers.emptySection() })
            }
        }
        for (cx in center.x - radius - 1..center.x + radius + 1) {
            for (cz in center.z - radius - 1..center.z + radius + 1) {
                val pos = ChunkPos(cx, cz)
                val column = chunks.getChunk(cx, cz, ChunkStatus.FULL, false) ?: continue
                // In dimensions without sky light, lit is the top section, so the loop below
                // queues nothing.
                val lit = if (level.dimensionType().hasSkyLight()) {
                    sky[pos] ?: (level.minSectionY - 1)
                } else {
                    light.maxLightSection
                }
                // Each section above the highest stored one gets a sky layer filled with 15.
                // Example: a highest stored y of 4 queues sections 5 to maxLightSection − 1.
                for (section in lit + 1 until light.maxLightSection) {
                    light.queueSectionData(LightLayer.SKY, SectionPos.of(pos, section), DataLayer(SIZE - 1))
                }
                light.setLightEnabled(pos, true)
                LobbyCompat.lightReady(level, cx, cz)

                // Each section's status records whether it holds only air.
                column.sections.forEachIndexed { index, section ->
                    light.updateSectionStatus(
                        SectionPos.of(pos, level.getSectionYFromSectionIndex(index)),
                        section.hasOnlyAir()
                    )
                }
            }
        }
        // Finish the queued light updates before the first frame.
        LobbyCompat.drainLight(level)
    }

    /**
     * Builds a stub column with the given sections, primes its heightmaps, encodes it as chunk
     * packet data and hands it to the chunk source as if it had come from a server. The result is
     * whatever replaceWithPacketData returns, null when the column is rejected.
     */
    private fun load(level: ClientLevel, pos: ChunkPos, sections: Array<LevelChunkSection>): LevelChunk? {
        val stub = LevelChunk(
            level,
            pos,
            UpgradeData.EMPTY,
            LevelChunkTicks(),
            LevelChunkTicks(),
            0,
            sections,
            null,
            null
        )
        Heightmap.primeHeightmaps(stub, ChunkStatus.FULL.heightmapsAfter())
        val data = ClientboundLevelChunkPacketData(stub)
        return level.chunkSource.replaceWithPacketData(pos.x, pos.z, data)
    }

    private fun spawnAvatars(
        mc: Minecraft,
        level: ClientLevel,
        connection: ClientPacketListener,
        stage: LobbyStage,
        cast: LobbyCast
    ): List<LobbyAvatar> {
        // The lobby team hides the avatars' name tags.
        connection.scoreboard().addPlayerTeam("lobby").nameTagVisibility = Team.Visibility.NEVER

        return castAvatars(mc, level, connection, stage, cast)
    }

    private fun castAvatars(
        mc: Minecraft,
        level: ClientLevel,
        connection: ClientPacketListener,
        stage: LobbyStage,
        cast: LobbyCast
    ): List<LobbyAvatar> {
        // The local avatar uses the client's own profile, with a skin lookup that is evaluated
        // lazily.
        val profile = mc.gameProfile
        val local = mc.skinManager.createLookup(profile, false)
        // The local avatar rests on the first stage slot.
        val localAvatar = LobbyAvatar(level, profile, profile.name(), true, stage.slots.first()) {
            local.get()
        }
        enter(level, connection, localAvatar, 1347174746)
        val avatars = mutableListOf(localAvatar)

        // zip truncates both ways: party friends beyond the remaining slots are not placed, and
        // unused slots stay empty. Example: four slots and five party friends seat the local
        // avatar and three friends.
        for ((friend, slot) in cast.party.zip(stage.slots.drop(1)) +
                cast.background.zip(stage.background)) {
            val avatar = friendAvatar(level, friend, slot)
            // Ids run on from the local avatar's, so the first friend gets 1347174747.
            enter(level, connection, avatar, 1347174746 + avatars.size)
            // A friend with whereabouts has them applied through conjure after entering.
            friend.whereabouts?.let(avatar::conjure)
            avatars += avatar
        }
        subscribe(avatars)
        return avatars
    }

    /**
     * Subscribes the non-local avatars to cosmetic updates, only while driven and when online
     * services are allowed.
     */
    private fun subscribe(avatars: List<LobbyAvatar>) {
        if (driven == null || !PrivacyConsent.allowsOnlineServices()) return
        // Only remote avatars are subscribed, by uuid string.
        val ids = avatars.filterNot(LobbyAvatar::isLocal).map { it.uuid.toString() }
        if (ids.isNotEmpty()) CosmeticSync.subscribeFriends(ids)
    }

    /** Marks [avatar]'s gaze as driven and runs its emotes on the scene's motion clock. */
    private fun drive(avatar: LobbyAvatar) {
        avatar.gaze.driven = true
        (avatar as PlayerEmotesAccess).`polyplus$emoteController`()
            .clock = { (motionSeconds() * 1000).toLong() }
    }

    /** Builds the avatar for [friend], seated at [slot]. */
    private fun friendAvatar(level: ClientLevel, friend: LobbyFriend, slot: LobbySlot): LobbyAvatar {
        val profile = GameProfile(friend.uuid, friend.name)
        return LobbyAvatar(level, profile, friend.name, false, slot) { LobbyFriends.skin(friend) }
    }

    private fun enter(level: ClientLevel, connection: ClientPacketListener, avatar: LobbyAvatar, id: Int) {
        val slot = avatar.rest
        avatar.id = id
        // In driven scenes the avatar's gaze and emote clock follow the simulated time.
        driven?.let { drive(avatar) }
        // The avatar is snapped to its slot, facing the slot's yaw with head and body aligned,
        // before it enters the level.
        LobbyCompat.snapEntity(avatar, slot.pos, slot.yaw)
        avatar.yHeadRot = slot.yaw
        avatar.yBodyRot = slot.yaw
        level.addEntity(avatar)
        // The avatar joins the lobby team created in spawnAvatars, which hides its name tag.
        connection.scoreboard().getPlayerTeam("lobby")?.let { team ->
            connection.scoreboard().addPlayerToTeam(avatar.scoreboardName, team)
        }
    }

    /**
     * Keeps the avatars in step with the friend list while the menu is open.
     */
    private fun syncFriends(mc: Minecraft, scene: Live) {
        // Driven scenes get their cast from the host instead.
        if (driven != null) return
        LobbyFriends.tick()
        // Before the start the friend list still ticks, but no recast happens.
        if (!scene.started) return

        // Recast every 40 ticks.
        scene.friendTicks += 1
        // 40 ticks is two seconds at 20 ticks per second.
        if (scene.friendTicks < 40) return
        scene.friendTicks = 0

        recast(mc, scene, LobbyFriends.cast())
    }

    private fun recast(mc: Minecraft, scene: Live, cast: LobbyCast) {
        // First pass: when project returns true for a friend's new whereabouts, that avatar's
        // emote stops.
        for (friend in cast.party + cast.background) {
            val avatar = scene.avatars.firstOrNull { it.uuid == friend.uuid } ?: continue
            if (avatar.project(friend.whereabouts)) {
                (avatar as Any as PlayerEmotesAccess).`polyplus$emoteController`().stop()
            }
        }
        // The placement pass checks membership by uuid.
        val party = cast.party.mapTo(HashSet()) { it.uuid }
        val background = cast.background.mapTo(HashSet()) { it.uuid }
        for (avatar in scene.avatars.filterNot { it.isLocal }) {
            val uuid = avatar.uuid
            // The slot list the avatar belongs on, or null when it has left the cast.
            val wanted = when {
                uuid in party -> scene.stage.slots
                uuid in background -> scene.stage.background
                else -> null
            }
            // Already resting on one of the slots it belongs to.
            if (wanted != null && wanted.any { it === avatar.rest }) continue
            // The first slot in that list that no avatar rests on.
            val slot = wanted?.firstOrNull { free -> scene.avatars.none { it.rest === free } }
            if (slot == null) {
                // Without a slot, an avatar with a projection is dismissed, and any other avatar
                // is removed outright.
                if (avatar.projection > 0.0) {
                    avatar.dismiss()
                    continue
                }
                leave(scene, avatar)
                continue
            }
            // A free slot in its list makes the avatar walk there, timed from the current tick.
            LobbyEntrance.walk(scene.level, avatar, slot, scene.avatars, tick()) { time -> restingView(mc, scene.stage, time) }
        }
        // Friends not yet present enter on the remaining free slots.
        val arrivals = arrive(scene, cast.party, scene.stage.slots) +
            arrive(scene, cast.background, scene.stage.background)
        if (arrivals.isEmpty()) return
        LobbyEntrance.plan(scene.level, arrivals.filterNot { it.spectral }, scene.avatars, tick()) { time ->
            restingView(mc, scene.stage, time)
        }
        subscribe(arrivals)
    }

    private fun sample(mc: Minecraft) {
        val inputs = session?.inputs
        // Without inputs the scene is not driven.
        if (inputs == null) {
            driven = null
            return
        }
        // A failing feed warns once and holds the last good sample.
        driven = runCatching { read(mc, inputs) }.getOrElse { error ->
            if (!inputsFailed) LOBBY_LOGGER.warn("Lobby inputs failed", error)
            inputsFailed = true
            // On a failure with no earlier sample, the scene runs with an empty cast, clock 6000,
            // a centred pointer and the wave reveal.
            driven ?: Driven(0.0, 6000L, 0.5f, 0.5f, windowAspect(mc), LobbyCast(emptyList(), emptyList()), LobbyReveal.WAVE)
        }
    }

    private fun read(mc: Minecraft, inputs: LobbyInputs): Driven {
        // Each field falls back to its own neutral value instead of discarding the whole sample.
        val others = inputs.others()
        val aspect = inputs.aspect()
        val elapsedRaw = inputs.elapsedSeconds()
        // A negative elapsed value clamps to 0, and a non-finite one reads as 0.
        val elapsed = if (elapsedRaw.isFinite()) elapsedRaw.coerceAtLeast(0.0) else 0.0
        // floorMod keeps the clock in 0..23999 even for negative input: −1000 becomes 23000 and
        // 30000 becomes 6000.
        val clock = Math.floorMod(inputs.clock(), 24000L)
        return Driven(
            elapsed,
            clock,
            unit(inputs.mouseX()),
            unit(inputs.mouseY()),
            if (aspect.isFinite() && aspect > 0.0) aspect.toDouble() else windowAspect(mc),
            LobbyCast(castOf(others, AvatarRole.PARTY), castOf(others, AvatarRole.BACKGROUND)),
            LobbyReveal.byId(inputs.reveal()) ?: LobbyReveal.WAVE,
        )
    }

    /**
     * Non-finite pointer values are centred at 0.5.
     */
    private fun unit(value: Float): Float = if (value.isFinite()) value.coerceIn(0f, 1f) else 0.5f

    /** Distinct roster per role, duplicates folded on the first occurrence so both casts stay id-unique. */
    private fun castOf(others: List<Avatar>, role: AvatarRole): List<LobbyFriend> =
        others.distinctBy { it.id }.filter { it.role == role }.map { LobbyFriend(it.id, it.name) }

    /**
     * The height is floored at 1 so the division never has a zero divisor.
     */
    private fun windowAspect(mc: Minecraft): Double = mc.window.width.toDouble() / mc.window.height.coerceAtLeast(1)

    private fun viewAspect(mc: Minecraft): Double = driven?.aspect ?: windowAspect(mc)

    /**
     * Driven coordinates are already in 0..1; the real cursor is divided by the screen width and
     * clamped.
     */
    private fun pointerX(mc: Minecraft): Double =
        driven?.mouseX?.toDouble()
            ?: (LobbyCompat.mouseX(mc) / mc.window.screenWidth.coerceAtLeast(1)).coerceIn(0.0, 1.0)

    private fun pointerY(mc: Minecraft): Double =
        driven?.mouseY?.toDouble()
            ?: (LobbyCompat.mouseY(mc) / mc.window.screenHeight.coerceAtLeast(1)).coerceIn(0.0, 1.0)

    /** A driven sample always counts as inside. */
    private fun pointerInside(mc: Minecraft): Boolean =
        driven != null || (mc.isWindowActive() && SDLMouse.SDL_GetMouseFocus() == mc.window.handle())

    /** Cubic easing of [offset] that flattens out toward ±1. */
    private fun soften(offset: Double): Double = offset * (1.5 - 0.5 * offset * offset)

    /**
     * Sub-tick fraction of the driven clock: an elapsed 1.23 s is 24.6 ticks, giving 0.6.
     */
    private fun drivenPartial(): Float? = driven?.let {
        val ticks = it.elapsed * 20.0
        (ticks - floor(ticks)).toFloat()
    }

    /** The driven sample's sub-tick phase in 0..1 while swapped in, else null. */
    @JvmStatic
    fun framePartial(): Float? = if (swappedIn) drivenPartial() else null

    /**
     * Moves the simulation to the host's elapsed time. It rewinds when the host went backwards,
     * recasts, then steps the entities one tick at a time, at most 2400 ticks per frame.
     */
    private fun advanceDriven(mc: Minecraft, scene: Live) {
        val frame = driven ?: return
        val target = (frame.elapsed * 20.0).toLong()
        // A host clock behind simTick rebuilds the cast and replays from tick 0.
        if (target < scene.simTick) {
            rewind(mc, scene, frame, target)
        }
        val everyone = frame.cast.party + frame.cast.background
        for (friend in everyone) {
            // A friend's join tick is the first simTick they were seen at. joined survives rewind,
            // so replays keep the same arrival times.
            scene.joined.putIfAbsent(friend.uuid, scene.simTick)
        }
        // The cast present at the current tick takes the stage before stepping.
        recast(mc, scene, due(frame.cast, scene.joined, scene.simTick, target))
        // Example: a jump from tick 100 to 3000 steps 2400 ticks now and the remaining 500 on the
        // next frame.
        val steps = (target - scene.simTick).coerceAtMost(2400L)
        // Someone joins partway through this catch-up, so the cast has to be re-checked every step.
        val late = everyone.any { (scene.joined[it.uuid] ?: 0L) in (scene.simTick + 1L)..(scene.simTick + steps) }
        // motionSeconds follows simTick while stepping; the finally restores wall-time motion even
        // if a tick throws.
        simulating = true
        try {
            for (step in 0L until steps) {
                if (late) {
                    recast(mc, scene, due(frame.cast, scene.joined, scene.simTick, target))
                }
                // The counter moves before the entities tick, so tick() called inside the entity
                // tick returns the new value.
                scene.simTick += 1L
                tickSceneEntities(scene.level)
                // Landings are read on every step, so an avatar that lands mid catch-up still
                // waves.
                for (avatar in scene.avatars) {
                    if (avatar.consumeLanded()) {
                        land(avatar)
                    }
                }
                // During a catch-up longer than two steps, the last 20 steps run idle gaze, so
                // heads have settled when the frame is drawn.
                if (steps > 2L && steps - step <= 20L) {
                    warmGaze(scene)
                }
            }
        } finally {
            simulating = false
        }
        // After a catch-up the pose clock jumps to the simulated time, so poseRig's dt does not
        // see a long gap.
        if (steps > 2L) {
            lastPoseTime = scene.simTick / 20.0
        }
        // Hover runs from the same driven sample.
        hover(frame)
    }

    /** Rebuilds the cast as it stood at [target] ticks and replays their entrance from tick zero. */
    private fun rewind(mc: Minecraft, scene: Live, frame: Driven, target: Long) {
        // The selection is remembered by name because the avatar objects are replaced.
        val keptName = selected?.displayName
        for (avatar in scene.avatars) LobbyCompat.removeEntity(scene.level, avatar)
        // Unless embedded, the local pet is despawned, because the local avatar is rebuilt.
        if (!embedded) scene.avatars.firstOrNull { it.isLocal }?.let { PetManager.despawn(it.uuid) }
        scene.avatars.clear()
        scene.worn.clear()
        scene.sight.clear()
        // Only friends who joined at or before tick 0 enter now; the rest arrive as advanceDriven
        // recasts.
        scene.avatars.addAll(castAvatars(mc, scene.level, scene.listener, scene.stage, due(frame.cast, scene.joined, 0L, target)))
        // 0x504C415A equals 1347174746, so new ids continue right after the ones castAvatars just
        // assigned.
        scene.nextAvatarId = 0x504C415A + scene.avatars.size
        scene.simTick = 0L
        LobbyEntrance.plan(scene.level, scene.avatars.filterNot { it.spectral }, scene.avatars) { restingView(mc, scene.stage, it) }
        selected = keptName?.let { name -> scene.avatars.firstOrNull { it.displayName == name } }
        LOBBY_LOGGER.debug("Lobby rewound to {}s", frame.elapsed)
    }

    private fun due(cast: LobbyCast, joined: Map<UUID, Long>, tick: Long, target: Long): LobbyCast {
        // A friend with no recorded join counts as joining at target. Example: a friend who joined
        // at tick 40 is absent at tick 30 and present from tick 40.
        val present = { friend: LobbyFriend -> (joined[friend.uuid] ?: target) <= tick }
        return LobbyCast(cast.party.filter(present), cast.background.filter(present))
    }

    private fun warmGaze(scene: Live) {
        val time = scene.simTick / 20.0
        // Each warm step advances the gaze by 0.05 s, one tick.
        scene.avatars.forEach { idle(it, null, time, 0.05) }
    }

    /**
     * Tracks which label the cursor is over in [frame]: hovering a label focuses it, and a label the
     * cursor left loses the focus 1.4s later unless it is hovered again.
     */
    private fun hover(frame: Driven) {
        val time = frame.elapsed
        // The first label under the pointer wins.
        val under = labels.firstOrNull { under(it, frame) }?.name
        val previous = hoveredTag
        if (under != previous) {
            hoveredTag = under
            // The label just left starts its 1.4 s linger.
            previous?.let { leftTag = it; leftAt = time }
            under?.let {
                // Hovering the lingering label again cancels its release.
                if (it == leftTag) leftTag = null
                focus(it)
            }
        }
        val left = leftTag ?: return
        if (time - leftAt < 1.4) return
        leftTag = null
        // The focus is dropped only if the label that was left still holds it; a focus that moved
        // elsewhere meanwhile stays.
        if (focused == left) focus(null)
    }

    /** True while the cursor in [frame] is over [label]'s name tag; label coordinates are in [-1,1]. */
    private fun under(label: Label, frame: Driven): Boolean {
        // Converts [-1,1] coordinates into 0..1 pointer space, with y flipped so it grows
        // downward.
        val x = (label.x + 1.0) * 0.5
        val y = (1.0 - label.y) * 0.5
        // The width grows with the name length, and the local tag is wider. Example: a five-letter
        // non-local name is 0.03 + 0.065 = 0.095 wide.
        val w = 0.030 + label.name.length * 0.013 + if (label.isLocal) 0.040 else 0.0
        val h = 0.045
        // The horizontal distance is scaled by the aspect ratio, and the box spans 0.045 above the
        // anchor. Example: an anchor y of 0.4 accepts pointer y in 0.355..0.4.
        return abs(x - frame.mouseX) * frame.aspect <= w / 2.0 && frame.mouseY in (y - h)..y
    }

    /**
     * Enters the [friends] not yet in the scene on the free [rests], one friend per slot, and returns
     * the freshly entered avatars.
     */
    private fun arrive(s: Live, friends: List<LobbyFriend>, rests: List<LobbySlot>): List<LobbyAvatar> {
        // A slot is free when no avatar rests on it, and a friend is fresh when no avatar has
        // their uuid.
        val free = rests.filter { rest -> s.avatars.none { it.rest === rest } }
        val fresh = friends.filter { friend -> s.avatars.none { it.uuid == friend.uuid } }
        // zip pairs fresh friends with free slots in order; extras on either side wait for a later
        // recast.
        return fresh.zip(free).map { (friend, rest) ->
            val avatar = friendAvatar(s.level, friend, rest)
            enter(s.level, s.listener, avatar, s.nextAvatarId++)
            s.avatars += avatar
            friend.whereabouts?.let { avatar.conjure(it) }
            avatar
        }
    }

    /** Removes [avatar] from the scene, clearing the focus if it was selected. */
    private fun leave(s: Live, avatar: LobbyAvatar) {
        if (selected === avatar) clearFocus()
        s.avatars -= avatar
        s.worn -= avatar.uuid
        s.sight -= avatar
        LobbyCompat.removeEntity(s.level, avatar)
    }

    /** Notes a pending reload; [done] reports when it has finished. */
    @JvmStatic
    fun noteReload(done: BooleanSupplier) { reloadDone = done }

    /** True while a noted reload has not finished. */
    private fun reloading(): Boolean {
        // Once the supplier reports done, the scene shows again; the supplier itself is kept.
        val wait = reloadDone ?: return false
        if (!wait.getAsBoolean()) return true
        return false
    }

    /** The live scene if it should be shown now, else null. */
    private fun shown(): Live? {
        val cur = live ?: return null
        val mc = Minecraft.getInstance()
        // Keep the scene while it is swapped in.
        if (swappedIn) return cur
        if (reloading()) return null
        val active = session
        // A session set to invisible hides the scene.
        if (active != null && !active.getVisible()) return null
        // An embedded session shows regardless of the client's level and screen.
        if (active?.embedded != true) {
            if (mc.level != null) return null
            // Otherwise only beneath the lobby's own screens or the held one.
            val top = ClientPlatform.currentScreen()
            // The scene stays visible beneath the lobby screen, a OneConfig screen, the lobby
            // shell or the screen holding the join. With no screen open at all, it is hidden.
            val coveredByGameplay =
                top !is PolyPlusLobbyScreen &&
                    top !is OneConfigUIScreen &&
                    !(top is ShellScreen && top.shell == ScreenShell.Lobby) &&
                    (top == null || top !== heldFor)
            if (coveredByGameplay) return null
        }
        return cur
    }

    /**
     * Runs [block] with the client swapped to [s]'s level, player and camera, restoring them after.
     * A nested call leaves the outer swap in place.
     */
    private inline fun <T> swapped(s: Live, block: () -> T): T {
        val installed = begin(s)
        try {
            return block()
        } finally {
            if (installed) end()
        }
    }

    /** Swaps the client to [s], saving what it replaces; false when a swap is already in place. */
    private fun begin(s: Live): Boolean {
        // A nested call returns false, so only the outermost caller's end restores.
        if (saved != null) return false
        val mc = Minecraft.getInstance()
        // swapIn is announced before any client field changes.
        LobbyEvents.swapIn(s.level)
        // The snapshot is stored before anything is replaced, so end can restore from it even if a
        // later step throws.
        val snapshot = Saved(s.level, mc.level, mc.player, mc.gameMode, mc.cameraEntity, reach(mc))
        saved = snapshot
        try {
            // Use the scene's own particle engine when it has one.
            s.particles?.let {
                snapshot.particles = mc.particleEngine
                (mc as MinecraftAccessor).`polyplus$setParticleEngine`(it)
            }
            mc.level = s.level
            mc.player = s.rig
            mc.gameMode = s.gameMode
            // Render distance is 8 while swapped in; end restores the saved value.
            setReach(mc, 8)
            mc.setCameraEntity(s.rig)
            // The scene is viewed in first person.
            snapshot.view = mc.options.cameraType
            mc.options.cameraType = CameraType.FIRST_PERSON
            // Seat the camera at the rig's eye height directly, so it does not ease in from the previous entity's.
            if (!embedded) {
                val cam = LobbyCompat.camera(mc.gameRenderer) as CameraAccessor
                cam.`polyplus$setEyeHeight`(s.rig.eyeHeight)
                cam.`polyplus$setEyeHeightOld`(s.rig.eyeHeight)
            }
            LitematicaCompat.prepareRenderer()
            PictureModeCompat.swapIn()
            // Set last, so hooks report the swap only once it is complete.
            swappedIn = true
            return true
        } catch (throwable: Throwable) {
            end()
            throw throwable
        }
    }

    /** Restores what [begin] saved. */
    private fun end() {
        val snapshot = saved ?: return
        // Cleared first, so a failing restore is not retried by onFrameStart with half-restored
        // state.
        saved = null
        val mc = Minecraft.getInstance()
        try {
            mc.level = snapshot.level
            mc.player = snapshot.player
            mc.gameMode = snapshot.gameMode
            // The camera view and camera entity are restored even if restoring the distance or the
            // particle engine throws.
            try {
                setReach(mc, snapshot.reach)
                snapshot.particles?.let { (mc as MinecraftAccessor).`polyplus$setParticleEngine`(it) }
            } finally {
                snapshot.view?.let { mc.options.cameraType = it }
                mc.setCameraEntity(snapshot.camera)
            }
        } finally {
            // swappedIn is cleared and swapOut announced whatever else failed.
            PictureModeCompat.swapOut()
            swappedIn = false
            LobbyEvents.swapOut(snapshot.scene)
        }
    }

    /** True when the scene runs on its own and reduced motion is on. */
    private fun still(): Boolean = driven == null && Motion.reduced

    /**
     * The camera's resting view of [stage] at [time] seconds: it cranes in over the first five
     * seconds, or starts at rest when [still].
     */
    private fun restingView(mc: Minecraft, stage: LobbyStage, time: Double): LobbyEntrance.View {
        // crane falls from 1 at time 0 to 0 at 5 s, and eased = 1 − crane³. Example: at 2.5 s
        // crane is 0.5, so eased is 0.875 and distance and pitch are 87.5% of the way to the final
        // shot.
        val crane = if (still()) 0.0 else 1.0 - (time / 5.0).coerceIn(0.0, 1.0)
        val eased = 1.0 - crane * crane * crane
        val distance = Mth.lerp(eased, stage.craneDistance, stage.distance)
        val pitch = Mth.lerp(eased, stage.cranePitch, stage.pitch.toDouble())
        val yaw = stage.yaw + Mth.lerp(eased, stage.craneOrbit, 0.0)
        val aspect = viewAspect(mc)
        // The look is derived at the origin first, so the eye can be placed that distance back
        // from the aim along it, at FOV 34.
        val look = LobbyEntrance.view(Vec3(0.0, 0.0, 0.0), yaw, pitch, 34.0f, aspect).look
        return LobbyEntrance.view(stage.aim.subtract(look.scale(distance)), yaw, pitch, 34.0f, aspect)
    }

    /**
     * Computes this frame's camera and places the rig there. In order it applies crane and idle
     * sway, pointer parallax, focus offsets, framing, the wardrobe portrait, the departure or
     * return push, the wall clamp, the framing inset and the sky view, each adjusting the previous
     * result; it returns the final look vector.
     */
    private fun poseRig(scene: Live, time: Double): Vec3 {
        val stage = scene.stage
        val rig = scene.rig
        val mc = Minecraft.getInstance()
        val still = still()
        val crane = if (still) 0.0 else 1.0 - (time / 5.0).coerceIn(0.0, 1.0)
        val settle = 1.0 - crane * crane * crane
        val drift = if (still) 0.0 else 1.0
        // dt is clamped to 0..0.1 s, so a stall does not make every ease jump.
        val dt = (time - lastPoseTime).coerceIn(0.0, 0.1)
        lastPoseTime = time
        LobbyWardrobe.advance(dt)
        LobbyFraming.settleInset(dt, driven == null && !embedded, still || !scene.started)
        // The pointer and focus eases must settle before the values below read them.
        settlePointer(mc, scene, dt)
        settleFocus(mc, scene, dt)

        // Keep the mouse aim smaller while you inspect a player than while you look at the stage
        val parallaxShare = 1.0 - 0.5 * focusBlend.value
        var distance = Mth.lerp(settle, stage.craneDistance, stage.distance) + focusReach.value
        // Idle sway adds ±0.4° of pitch and ±1.4° of yaw on slow sines, and is off when still.
        // Parallax adds at most 0.45° and 1.6°, halved at full focus.
        var pitch = Mth.lerp(settle, stage.cranePitch, stage.pitch.toDouble()) + sin(time * 0.23 + 2.0) * 0.4 * drift + parallaxY.value * 0.45 * parallaxShare
        var yaw = stage.yaw + Mth.lerp(settle, stage.craneOrbit, 0.0) + sin(time * 0.17) * 1.4 * drift + parallaxX.value * 1.6 * parallaxShare
        // Focus offsets are relative to the stage aim.
        var aim = stage.aim.add(Vec3(focusAimX.value, focusAimY.value, focusAimZ.value))

        // A framed value above 0 pulls the camera toward a fixed shot of the local avatar's rest:
        // pitch toward 9° and distance toward 6.2.
        val framed = LobbyFraming.frame(time, dt, settle, 5.0)
        val local = scene.avatars.firstOrNull { avatar -> avatar.isLocal }
        if (framed > 0.0 && local != null) {
            pitch += (9.0 - stage.pitch) * framed
            distance += (6.2 - distance) * framed
            aim = aim.lerp(
                LobbyFraming.aim(local.rest.pos, yaw, pitch, 34.0, viewAspect(mc)),
                framed,
            )
        }
        // The first avatar that is speaking in the party, unless a screen drives the camera
        val speaker = if (driven == null) {
            val ids = PartyScene.speaking()
            scene.avatars.firstOrNull { avatar -> ids.contains(avatar.uuid) }
        } else {
            null
        }
        // Every avatar runs idle with the speaker, so heads turn toward it.
        scene.avatars.forEach { idle(it, speaker, time, dt) }
        val portrait = LobbyWardrobe.amount
        val wearer = scene.avatars.firstOrNull { avatar -> avatar.isLocal }
        // Non-local avatars fade by the wardrobe's cast fade.
        scene.avatars.forEach { avatar -> if (!avatar.isLocal) avatar.fade(LobbyWardrobe.castFade) }
        // Vanished avatars leave the scene once the opening has had time to play.
        if (time >= 2.5) for (index in scene.avatars.indices.reversed()) {
            val avatar = scene.avatars[index]
            avatar.settleProjection(dt)
            if (avatar.vanished) leave(scene, avatar)
        }
        // The wardrobe portrait pose takes over the camera as it blends in.
        if (portrait > 0.0 && wearer != null) {
            val worn = ((wearer as Any) as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`().equipped().map { equip -> equip.cosmetic }
            val composed = LobbyWardrobe.pose(scene.portrait, wearer.rest.pos, worn, 34.0f, dt, time)
            aim = aim.lerp(composed.aim, portrait)
            distance = Mth.lerp(portrait, distance, composed.distance)
            pitch = Mth.lerp(portrait, pitch, composed.pitch)
            // wrapDegrees turns the short way toward the portrait yaw.
            yaw += Mth.wrapDegrees(composed.yaw - yaw) * portrait
            LobbyWardrobe.poseAvatar(wearer, scene.portrait, time)
        }

        // The FOV resets on each pose; only a push widens it below.
        currentFov = 34.0f
        // The depart starts from the stage camera, then pushes in towards the aim.
        var boost = 0.0
        if (departNanos != 0L) {
            // late reads the previous pose's progress, so the sky view engages on the pose after
            // the push completed, and only while a join is held.
            val late = departProgress >= 1.0f
            val progress = ((Util.getNanos() - departNanos) / 1e9 / 0.75).coerceIn(0.0, 1.0)
            departProgress = progress.toFloat()
            if (late && joinHeld && skyNanos == 0L) engageSky(scene)
            // The push grows with progress squared and is held at 0 under reduced motion.
            boost = if (still) 0.0 else progress * progress
            // Hands the callback over once; onFrameStart calls it.
            if (progress >= 1.0) {
                departed = departDone
                departDone = null
            }
        } else if (returnNanos != 0L) {
            // The glide takes 0.75 s from the sky and 0.6 s otherwise, with the push fading by
            // smoothstep.
            val back = ((Util.getNanos() - returnNanos) / 1e9 / if (skyReturn) 0.75 else 0.6).coerceIn(0.0, 1.0)
            val smooth = back * back * (3.0 - 2.0 * back)
            boost = if (still) 0.0 else returnPush * (1.0 - smooth)
            // Only a sky return rewinds departProgress.
            if (skyReturn) departProgress = (1.0 - back).toFloat()
            // At the end of the glide the return state is cleared and the focus released, because
            // arrive's own clear was blocked.
            if (back >= 1.0) {
                returnNanos = 0L
                skyReturn = false
                departProgress = 0f
                clearFocus()
            }
        }
        lastPush = boost
        if (boost > 0.0) {
            // The push moves the camera toward 0.9 blocks from the aim and widens the FOV to 34 +
            // 62·boost. Example: a boost of 0.25 gives 49.5°.
            distance = Mth.lerp(boost, distance, 0.9)
            currentFov = (34.0f + 62.0f * boost).toFloat()
        }

        // A non-finite pose must not leave the lobby with no camera.
        if (!finite(aim) || !distance.isFinite() || !yaw.isFinite() || !pitch.isFinite() || !currentFov.isFinite()) {
            // calmCamera resets the eases and the wall memory, so the bad values do not carry into
            // the next pose.
            LOBBY_LOGGER.warn("Lobby camera pose was not finite, resetting it")
            calmCamera()
            aim = stage.aim
            distance = stage.distance
            yaw = stage.yaw.toDouble()
            pitch = stage.pitch.toDouble()
            currentFov = 34.0f
        }

        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        // Yaw 0 and pitch 0 look along +z; positive pitch looks down.
        var look = Vec3(-sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))

        // Interior stages keep the camera in front of their walls.
        if (stage.interior) distance = wallClamp(scene, aim, look, distance, dt)
        // The eye sits that distance back from the aim along the look.
        var eye = aim.subtract(look.scale(distance))

        // The framing inset turns the view by a yaw nudge, scaled down by the portrait and the
        // push. Only the look turns; the eye stays where it already was.
        val nudge = LobbyFraming.insetYaw(currentFov.toDouble(), viewAspect(mc), (1.0 - portrait) * (1.0 - boost))
        if (nudge != 0.0) {
            yaw += nudge
            val turned = Math.toRadians(yaw)
            look = Vec3(-sin(turned) * cos(pitchRad), -sin(pitchRad), cos(turned) * cos(pitchRad))
        }

        // Sky view: a slow rise and orbit above the resting camera, looking down.
        if (skyNanos != 0L) {
            // Under reduced motion the sky view holds its first pose.
            val seconds = if (still) 0.0 else (Util.getNanos() - skyNanos) / 1e9
            // The rise approaches 1.5 blocks: after 20 s it is 1.5·(1 − e⁻¹) ≈ 0.95. The eye also
            // drifts forward along the starting heading by half the rise.
            val rise = 1.5 * (1.0 - exp(-seconds / 20.0))
            val heading = Math.toRadians(skyYaw)
            // The view turns 1.2° per second and looks down at −58° with a ±1.5° swell.
            yaw = skyYaw + seconds * 1.2
            pitch = -58.0 + 1.5 * sin(seconds * 0.25)
            eye = skyBase.add(-sin(heading) * rise * 0.5, rise, cos(heading) * rise * 0.5)
            currentFov = 34.0f
            val turned = Math.toRadians(yaw)
            val tilted = Math.toRadians(pitch)
            look = Vec3(-sin(turned) * cos(tilted), -sin(tilted), cos(turned) * cos(tilted))
        }

        // Fog is measured from the stage distance during the sky view.
        currentDistance = (if (skyNanos != 0L) stage.distance else distance).toFloat()
        settleLens(eye, look, stage)
        if (skyNanos != 0L) lensRange = 96.0

        // Move the camera rig to the final eye.
        LobbyWaveState.view(look, currentFov)
        LobbyFraming.viewed(eye, look, currentFov.toDouble(), viewAspect(mc))
        // The rig's feet go eyeHeight below the eye, so the camera sits exactly at the eye.
        rig.setPos(eye.x, eye.y - rig.eyeHeight, eye.z)
        rig.yRot = yaw.toFloat()
        rig.xRot = pitch.toFloat()
        // The old position and rotation are set equal to the new ones, so interpolation does not
        // blend with the previous pose.
        rig.setOldPosAndRot()
        return look
    }

    /** Starts the sky view above the resting camera, as high as the room allows. */
    private fun engageSky(scene: Live) {
        val stage = scene.stage
        val mc = Minecraft.getInstance()
        // Uses the fully craned resting camera.
        val rest = restingView(mc, stage, 5.0).camera
        val top = rest.add(0.0, 4.9, 0.0)
        // Takes the clearance LobbyStage.reach finds toward 4.9 blocks up, less 1.5 and 0.4,
        // clamped to 0..3. Example: a reach of 4.9 gives 3.0, a reach of 2.5 gives 0.6, and a low
        // ceiling gives 0.
        val room = LobbyStage.reach(scene.level, rest, top) - 1.5 - 0.4
        skyBase = rest.add(0.0, room.coerceIn(0.0, 3.0), 0.0)
        skyYaw = stage.yaw.toDouble()
        skyNanos = Util.getNanos()
    }

    /** Keeps the camera in front of the interior's walls. */
    private fun wallClamp(
        scene: Live,
        aim: Vec3,
        look: Vec3,
        distance: Double,
        dt: Double,
    ): Double {
        // Probes 0.4 past the camera, then subtracts that, so the camera keeps a 0.4 margin from a
        // wall.
        val reach = LobbyStage.reach(
            scene.level,
            aim,
            aim.subtract(look.scale(distance + 0.4)),
        ) - 0.4

        // Wall hits snap in; walls that open behind you are eased out.
        val clear = reach.coerceAtLeast(1.5)
        // A closer wall applies at once; a farther one eases out at rate 2. Example: wallReach 3,
        // clear 5 and dt 0.05 give 3.2.
        wallReach = if (clear < wallReach || !wallReach.isFinite()) {
            clear
        } else {
            wallReach + (clear - wallReach) * (dt * 2.0).coerceIn(0.0, 1.0)
        }
        // The camera is never moved farther than the requested distance.
        return minOf(distance, wallReach)
    }

    /** Parallax follows the pointer; a releasing focus clears once the pointer leaves or moves. */
    private fun settlePointer(mc: Minecraft, scene: Live, dt: Double) {
        // Parallax freezes during a departure, and a pending release waits.
        if (departNanos != 0L) return
        val inside = pointerInside(mc)
        // Pointer positions map from 0..1 to −1..1 and are softened; outside the window the target
        // is the centre.
        val x = if (inside) soften(pointerX(mc) * 2.0 - 1.0) else 0.0
        val y = if (inside) soften(pointerY(mc) * 2.0 - 1.0) else 0.0
        // Reduced motion snaps to the centre. Before the scene starts the parallax follows the
        // pointer directly. After the start it eases at rate 6 inside the window and at 2.5 back
        // to rest outside it.
        if (still()) {
            parallaxX.snap(0.0)
            parallaxY.snap(0.0)
        } else if (scene.started) {
            val rate = if (inside) 6.0 else 2.5
            parallaxX.step(x, rate, dt)
            parallaxY.step(y, rate, dt)
        } else {
            parallaxX.snap(x)
            parallaxY.snap(y)
        }
        // A pending release completes once the pointer leaves the window or moves off the focus
        // position.
        if (releasing && (!inside || pointer(mc) != focusPointer)) clearFocus()
    }

    /**
     * clear means the head or body midpoint is reachable from the eye. invite is the avatar's uuid
     * string when it rests on a background slot, else null.
     */
    private class Sight(val clear: Boolean, val invite: String?)

    private fun settleFocus(mc: Minecraft, scene: Live, elapsed: Double) {
        /**
         * Reduced motion keeps the camera on the stage shot.
         */
        if (still()) {
            focusEases.forEach { it.snap(0.0) }
            return
        }
        val stage = scene.stage
        val selection = selected
        val leaving = departNanos != 0L
        /**
         * A selection with a non-finite position, or a shot with non-finite parts, counts as no
         * shot, and the offsets ease back to zero.
         */
        val shot = selection?.takeIf { finite(it.position()) }?.let {
            LobbyFraming.shot(restingView(mc, stage, 5.0), it.position(), it.bbHeight.toDouble(), leaving)
        }?.takeIf { finite(it.aim) && finite(it.subject) && it.distance.isFinite() }
        /**
         * The eases run at rate 9 while departing, 5.5 while focusing and 4.2 when returning to
         * the stage.
         */
        val rate = if (leaving) 9.0 else if (selection != null) 5.5 else 4.2
        focusBlend.step(if (selection != null) 1.0 else 0.0, rate, elapsed)
        focusAimX.step(if (shot != null) shot.aim.x - stage.aim.x else 0.0, rate, elapsed)
        focusAimY.step(if (shot != null) shot.aim.y - stage.aim.y else 0.0, rate, elapsed)
        focusAimZ.step(if (shot != null) shot.aim.z - stage.aim.z else 0.0, rate, elapsed)
        focusReach.step(if (shot != null) shot.distance - stage.distance else 0.0, rate, elapsed)
        /**
         * The subject is updated only by valid shots.
         */
        if (shot != null) focusSubject = shot.subject
    }

    private fun settleLens(camera: Vec3, look: Vec3, stage: LobbyStage) {
        val rest = viewDepth(camera, look, stage.anchor)
        val subject = focusSubject?.let { viewDepth(camera, look, it) } ?: rest
        // The lens depth blends from the anchor's depth to the subject's depth by focusBlend.
        lensRange = Mth.lerp(focusBlend.value, rest, subject)
    }

    /**
     * Depth of the point along the look, at least 0.5; a non-finite result reads as 0.5. Example:
     * a point 10 ahead and 3 to the side has depth 10.
     */
    private fun viewDepth(camera: Vec3, look: Vec3, point: Vec3): Double =
        point.subtract(camera).dot(look)
            .takeIf { it.isFinite() }

            ?.coerceAtLeast(0.5)
            ?: 0.5

    private fun finite(point: Vec3): Boolean =
        point.x.isFinite() && point.y.isFinite() && point.z.isFinite()

    private fun calmCamera() {
        cameraEases.forEach { it.snap(0.0) }
        wallReach = Double.POSITIVE_INFINITY
        focusSubject = null
    }

    private fun rigFinite(scene: Live): Boolean {
        val rig = scene.rig
        return finite(rig.position()) && rig.yRot.isFinite() && rig.xRot.isFinite()
    }

    private fun restRig(mc: Minecraft, scene: Live) {
        calmCamera()
        // Resets the rig to the fully craned stage shot.
        val view = restingView(mc, scene.stage, 5.0)
        val rig = scene.rig
        rig.setPos(view.camera.x, view.camera.y - rig.eyeHeight, view.camera.z)
        rig.yRot = scene.stage.yaw
        rig.xRot = scene.stage.pitch
        rig.setOldPosAndRot()
    }

    /**
     * Runs after the client's own extraction. A failing extraction abandons the scene instead of
     * propagating.
     */
    @JvmStatic
    fun onExtractEnd(renderer: GameRenderer, deltaTracker: DeltaTracker) {
        val scene = shown() ?: return
        try {
            extractScene(renderer, deltaTracker, scene)
        } catch (error: Throwable) {
            // VM errors other than a stack overflow propagate.
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon("extract", error)
        }
        // After an abandon the level pass is switched off, so the frame does not render scene
        // state.
        if (live == null) runCatching { LobbyCompat.renderState(renderer).shouldRenderLevel = false }
    }

    private fun extractScene(renderer: GameRenderer, deltaTracker: DeltaTracker, scene: Live) {
        val mc = Minecraft.getInstance()
        // Inputs are sampled at the start of each frame.
        sample(mc)
        // The scene stays swapped in only for extraction; onRenderHead swaps it back in for
        // rendering.
        val began = begin(scene)
        try {
            advanceDriven(mc, scene)
            val time = elapsed()
            val look = poseRig(scene, time)
            // A rig left non-finite by posing is reset to the resting shot.
            if (!rigFinite(scene)) restRig(mc, scene)
            scene.level.update()

            val camera = LobbyCompat.camera(renderer)
            camera.update(deltaTracker)
            // Driven scenes use their own sub-tick fraction.
            val partialTicks = drivenPartial() ?: deltaTracker.getGameTimeDeltaPartialTick(false)
            val state = LobbyCompat.renderState(renderer)
            val access = renderer as GameRendererAccessor
            state.shouldRenderLevel = true
            access.`polyplus$lightmapExtractor`().extract(state.lightmapRenderState, 1f)
            access.`polyplus$extractCamera`(deltaTracker, partialTicks)
            try {
                LobbyCompat.extractLevel(mc, deltaTracker, camera, partialTicks)
            } catch (error: Throwable) {
                // A failed level extraction is retried once when LobbyEntities.purge returns true;
                // otherwise the error propagates.
                if (!LobbyEntities.purge(scene.level, partialTicks)) throw error
                LobbyCompat.extractLevel(mc, deltaTracker, camera, partialTicks)
            }
            state.levelRenderState.render3dCrosshair = false
            // After the start, the render game time follows the looped wave clock.
            if (scene.started) {
                val wave = waveTicks()
                state.levelRenderState.gameTime = wave.toLong()
                state.levelRenderState.worldPartialTicks = (wave - wave.toLong().toDouble()).toFloat()
            }
            // The rig is not drawn as a player.
            state.levelRenderState.playerRenderState.hasPlayer = false
            state.requestedPostEffects.add(LobbySky.POST_EFFECT)
            val fogData = state.levelRenderState.cameraRenderState.fogData
            shapeFog(scene, fogData)
            // Block entities beyond the reveal radius are hidden along with their columns.
            hideUnrevealedBlockEntities(state.levelRenderState.blockEntityRenderStates)

            // publishFrame also decides when the scene starts.
            publishFrame(mc, renderer, scene, time, look)

            LobbyHologram.extract(scene.avatars, partialTicks)

        } finally {
            if (began) end()
        }
    }

    @JvmStatic
    fun onRenderHead() {
        val scene = live ?: return
        // Swaps in only after a frame was extracted for this scene; begin returns false when a
        // swap is already in place.
        if (!scene.extracted) return
        try {
            // The swap opened here is closed by onLevelRendered.
            begin(scene)
        } catch (error: Throwable) {
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon("render", error)
        }
    }

    /**
     * Fog starts at the camera distance plus 34 by day, plus 18 at full night, or plus 6 in the
     * Nether. Example: night 0.5 gives distance + 26.
     */
    private fun fogStart(scene: Live): Float =
        currentDistance + if (scene.mood.realm == LobbyRealm.NETHER) 6f

        else Mth.lerp(scene.mood.night, 34f, 18f)

    /**
     * Fog ends at the camera distance plus 82 by day, plus 64 at full night, or plus 52 in the
     * Nether.
     */
    private fun fogEnd(scene: Live): Float =
        currentDistance + if (scene.mood.realm == LobbyRealm.NETHER) 52f

        else Mth.lerp(scene.mood.night, 82f, 64f)

    private fun shapeFog(scene: Live, fog: FogData) {
        // Environmental fog starts at Float.MAX_VALUE, so only the render-distance band shapes the
        // scene.
        fog.environmentalStart = Float.MAX_VALUE
        fog.environmentalEnd = currentDistance
        fog.renderDistanceStart = fogStart(scene)
        fog.renderDistanceEnd = fogEnd(scene)
    }

    private fun sightAvatar(avatar: LobbyAvatar, right: Vec3, eye: Vec3, yaw: Float) {
        val feet = avatar.position()
        val middle = avatar.bbHeight / 2.0
        projector.project(feet.x, feet.y, feet.z)
        val x1 = projector.x
        val y1 = projector.y
        projector.project(feet.x, feet.y + avatar.bbHeight, feet.z)
        val x2 = projector.x
        val y2 = projector.y
        // The third projection is 0.4 blocks to the right at mid height; its x is passed to the
        // antics and grab with the feet and head points.
        projector.project(feet.x + right.x * 0.4, feet.y + middle, feet.z + right.z * 0.4)
        LobbyAntics.sight(avatar, x1, y1, x2, y2, projector.x)
        LobbyGrab.sight(avatar, x1, y1, x2, y2, projector.x, eye, yaw)
    }

    private fun sectionsSettled(mc: Minecraft): Boolean = LobbyCompat.sectionsDone(mc)

    private fun publishFrame(mc: Minecraft, renderer: GameRenderer, scene: Live, time: Double, look: Vec3, drawn: Boolean = true) {
        // Right vector for the rig's yaw. It is passed to LobbySky.upload together with the look
        // and their cross product.
        val right = Vec3(-Math.cos(Math.toRadians(scene.rig.yRot.toDouble())), 0.0, -Math.sin(Math.toRadians(scene.rig.yRot.toDouble())))
        // While the wardrobe is open, the immersion moves from the lens depth toward the camera
        // distance.
        val immersion = Mth.lerp(LobbyWardrobe.amount, lensRange, currentDistance.toDouble()).toFloat()
        LobbySky.upload(mc, currentFov, look, right, right.cross(look), time.toFloat(), immersion, scene.mood)

        val eye = scene.rig.position().add(0.0, scene.rig.eyeHeight.toDouble(), 0.0)
        scene.sightEye = eye
        var next: MutableList<Label>? = null
        // lose is called on both before the local avatar is sighted again.
        LobbyAntics.lose()
        LobbyGrab.lose()
        // The matrices are taken after the camera was extracted for this frame.
        projector.begin(renderer, currentFov)
        for (avatar in scene.avatars)
            // Labels go only to landed, undismissed avatars in front of the eye.
            if (avatar.arrival == LobbyAvatar.Arrival.LANDED && !avatar.dismissed && ahead(eye, look, avatar)) {
                // Cached sight verdicts are used when not driven; driven frames survey fresh.
                val sight = (if (driven == null) scene.sight[avatar] else null) ?: survey(scene, eye, avatar)
                if (!sight.clear) continue
                val feet = avatar.position()
                // The label anchor sits 0.42 above the head.
                projector.project(feet.x, feet.y + (avatar.bbHeight + 0.42), feet.z)
                val nameX = projector.x.toFloat()
                val nameY = projector.y.toFloat()
                // Only the local avatar, and only when not driven, feeds the antics and grab.
                if (avatar.isLocal && driven == null) sightAvatar(avatar, right, eye, scene.rig.yRot)
                (next ?: ArrayList<Label>(scene.avatars.size).also { next = it })
                    .add(Label(avatar.displayName, nameX, nameY,
                        avatar.isLocal, sight.invite, avatar.whereabouts))
            }
        LobbyLights.sight(scene.level, projector, eye, look, right)
        LobbyGift.sight(projector, eye, look)
        // The list is allocated only once a label exists.
        val published = next ?: emptyList()
        if (published != labels) labels = published
        overlayAlpha = (((time - overlayDelay) / 0.7).toFloat().coerceIn(0f, 1f) * (1f - departProgress * 4f).coerceIn(0f, 1f))
        scene.extracted = true
        scene.published = true
        if (drawn) scene.drawn = true
        scene.frames += 1
        // The scene starts after more than 30 frames once the render sections are done, or after
        // more than 2 frames once 4 s have passed since build, so slow section building cannot
        // hold it back indefinitely.
        if (!scene.started && (scene.frames > 30 && sectionsSettled(mc) || scene.frames > 2 && Util.getNanos() - scene.builtNanos > 4_000_000_000L)) {
            scene.started = true
            scene.startNanos = Util.getNanos()
            // Game time starts from 0.
            LobbyCompat.setGameTime(scene.level, 0L)
            if (skipPending) jumpOpening(scene)
        }
    }

    private fun ahead(eye: Vec3, look: Vec3, avatar: LobbyAvatar): Boolean {
        val base = avatar.position()
        val dx = base.x - eye.x
        // The test uses a point at 90% of the avatar's height.
        val dy = base.y + avatar.bbHeight * 0.9 - eye.y
        val dz = base.z - eye.z
        // A positive dot product means the point is in front.
        return dx * look.x + dy * look.y + dz * look.z > 0.0
    }

    private fun survey(scene: Live, eye: Vec3, avatar: LobbyAvatar): Sight {
        val base = avatar.position()
        // Visible if either the head or the middle of the body can be reached from the eye.
        val clear = unblocked(scene.level, eye, base.add(0.0, avatar.bbHeight * 0.9, 0.0)) ||
            unblocked(scene.level, eye, base.add(0.0, avatar.bbHeight * 0.5, 0.0))
        // Avatars on background slots carry an invite with their uuid.
        val invite = avatar.uuid.toString().takeIf { scene.stage.background.any { slot -> slot === avatar.rest } }
        val sight = Sight(clear, invite)
        // Driven frames do not cache their verdicts.
        if (driven == null) scene.sight[avatar] = sight
        return sight
    }

    /**
     * A 0.5 slack lets a target count as visible when the hit lands just short of it.
     */
    private fun unblocked(level: ClientLevel, eye: Vec3, point: Vec3): Boolean =
        LobbyStage.reach(level, eye, point) >= eye.distanceTo(point) - 0.5

    private fun refreshSight(scene: Live) {
        // Driven scenes do not cache sight.
        if (driven != null) return
        val eye = scene.sightEye ?: return
        for (avatar in scene.avatars) {
            if (avatar.arrival == LobbyAvatar.Arrival.LANDED && !avatar.dismissed) {
                survey(scene, eye, avatar)
                continue
            }
            // Avatars that are not landed, or are dismissed, lose their cached verdict.
            scene.sight.remove(avatar)
        }
    }

    @JvmStatic
    fun unrevealed(x: Int, z: Int): Boolean {
        val scene = live ?: return false
        // The reveal radius grows by 28 blocks per unit of seconds(). Past about 7.1 it exceeds
        // 200, and nothing is hidden.
        val radius = seconds() * 28f
        if (!swappedIn || radius > 200.0) return false
        if (scene.started && !LobbyReveal.active.waves) return false

        val rig = scene.rig
        val camera = rig.position().add(0.0, rig.eyeHeight.toDouble(), 0.0)
        // Columns farther than radius − 6 from the camera, by LobbyWaveState's distance, are
        // hidden. Example: seconds() of 3 gives radius 84 and hides columns beyond 78.
        return LobbyWaveState.distance(x + 0.5, z + 0.5, camera) > radius - 6.0
    }

    @JvmStatic
    fun hideUnrevealedBlockEntities(states: MutableList<BlockEntityRenderState>) {
        states.removeIf {
            // Entries without a position are kept.
            val pos = it.blockPos ?: return@removeIf false
            unrevealed(pos.x, pos.z)
        }
    }

    @JvmStatic
    fun drawHolograms(renderer: GameRenderer) {
        if (swappedIn) LobbyHologram.draw(renderer)
    }

    @JvmStatic
    fun onLevelRendered() {
        val scene = live ?: return
        // Closes the render swap and clears extracted, so the next render head waits for a fresh
        // extraction.
        if (scene.extracted && swappedIn) {
            end()
            scene.extracted = false
        }
    }

    @JvmStatic
    fun onClientTick() {
        SparkCompat.warm()
        LobbyAmbience.tick()
        // The load watchdog runs whether or not a scene is shown.
        watchLoading()

        val scene = shown() ?: return
        try {
            tickScene(scene)
        } catch (error: Throwable) {
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon("tick", error)
        }
        // The start watchdog runs after the tick and skips a scene the tick abandoned.
        watchStart(scene)
    }

    private fun watchLoading() {
        if (phase == Phase.LOADING || switching) {
            // Embedded loads have no timeout.
            if (!embedded) {
                loadingTicks++
                if (loadingTicks >= 400) {
                    // After 400 ticks (20 s at 20 ticks per second) the stalled read is orphaned
                    // and the next entry is tried.
                    LOBBY_LOGGER.error("Lobby scene did not load within {} ticks, trying the next one", 400)
                    loadGeneration++
                    tryNext()
                }
            }
        }
    }

    /** Gives up on a shown scene that has not started and drawn within 400 ticks. */
    private fun watchStart(scene: Live) {
        // Skips a scene that was replaced or released during the tick.
        if (live !== scene) return
        // Embedded scenes are exempt from the start watchdog.
        if ((scene.started && scene.drawn) || embedded) return
        if (++scene.unstartedTicks >= 400) {
            abandon(
                "start",
                IllegalStateException(
                    "Scene never started: " +
                        "${scene.frames} frames published, drawn=${scene.drawn}, extracted=${scene.extracted}",
                ),
            )
        }
    }

    private fun tickScene(scene: Live) {
        val mc = Minecraft.getInstance()
        val inside = embedded
        // Everything below runs with the scene level installed; end runs only if this call
        // installed it.
        val began = begin(scene)
        try {
            // The client's own game renderer is ticked only for a scene that is not embedded.
            if (!inside) mc.gameRenderer.tick()
            stageProps(scene)
            // Driven scenes tick their entities in advanceDriven instead.
            if (driven == null) tickSceneEntities(scene.level)
            GenderModCompat.tick(scene.avatars)
            // During a driven take no avatar is treated as the local one.
            val host = if (driven == null) scene.avatars.firstOrNull { it.isLocal } else null
            LobbyAntics.tick(host)
            LobbyGrab.tick(host)
            // LobbyHerobrine may act only in an undriven, started scene after the intro, with no
            // focus, departure or open wardrobe.
            LobbyHerobrine.tick(scene.level, scene.rig, driven == null && scene.started && !introPlaying() && selected == null && departNanos == 0L && !LobbyWardrobe.open)
            LobbyLights.tick(scene.level)
            // The running events' doors feed the gift pile and the advent board.
            EventsStage.settleCharge()
            LobbyGift.doors = EventsStage.doors()
            LobbyAdvent.doors = EventsStage.boardDoors()
            LobbyGift.festive = EventsStage.festive()
            // Gifts are wanted when any door is open or the festive flag is set.
            LobbyGift.wanted = LobbyGift.doors.isNotEmpty() || LobbyGift.festive
            LobbyGift.tick(scene.level, scene.stage, scene.avatars, scene.sightEye, scene.started && departNanos == 0L && !LobbyWardrobe.open)
            LobbyCelebration.tick(scene.level, host, particlesAllowed())
            scene.level.tickBlockEntities()
            // The level ticks with a predicate that accepts everything.
            scene.level.tick { true }
            syncTime(scene)
            // Before the start the game time holds at 0; afterwards it follows the wave clock.
            LobbyCompat.setGameTime(scene.level, if (scene.started) waveTicks().toLong() else 0L)
            ambient(scene)
            syncLocalCosmetics(scene)
            syncFriends(mc, scene)
            for (avatar in scene.avatars) if (!avatar.isLocal) syncFriendCosmetics(scene, avatar)
            refreshSight(scene)
            // Every 100 ticks the request memory is cleared, so ids still missing are requested
            // again.
            if (++scene.requestTicks >= 100) {
                scene.requestTicks = 0
                scene.requestedCosmetics.clear()
            }
            // An embedded scene without its own engine leaves the shared engine's ticking to its
            // owner.
            if (!inside || scene.particles != null) mc.particleEngine.tick()
        } finally {
            if (began) end()
        }
    }

    /** Props enter the level once the wave has revealed their column. */
    private fun stageProps(scene: Live) {
        val props = scene.props
        // Iterates backwards, so removal keeps the remaining indices valid.
        for (index in props.indices.reversed()) {
            val entity = props[index]
            val waiting = unrevealed(entity.blockX, entity.blockZ)
            if (!waiting) {
                props.removeAt(index)
                LobbyEntities.enter(scene.level, entity)
            }
        }
    }

    private fun syncLocalCosmetics(scene: Live) {
        val equipped = CosmeticCatalog.localEquipped().ids()
        requestCosmetics(scene, equipped)
        val avatar = scene.avatars.firstOrNull { it.isLocal } ?: return
        // Pets follow the local avatar only in scenes that are not embedded.
        if (!embedded) syncLocalPet(avatar)
        // A wardrobe preview overrides what the local player has equipped.
        val worn = LobbyWardrobe.preview?.equipment?.equipped()?.map { it.cosmetic }
            ?: equipped.mapNotNull(CosmeticAssetCache::getAttachedCosmetic)
        wear(scene, avatar, worn)
    }

    private fun syncFriendCosmetics(scene: Live, avatar: LobbyAvatar) {
        // Remote equipment that is not yet known means the avatar wears nothing.
        val equipped = CosmeticCatalog.getRemoteEquipped(avatar.uuid)?.values ?: emptyList()
        requestCosmetics(scene, equipped)
        wear(scene, avatar, equipped.mapNotNull(CosmeticAssetCache::getAttachedCosmetic))
    }

    private fun requestCosmetics(scene: Live, ids: Collection<Int>) {
        for (id in ids) {
            // add returns false for ids already requested, so each missing id is fetched at most
            // once per 100-tick window.
            if (CosmeticAssetCache.getAttachedCosmetic(id) == null && scene.requestedCosmetics.add(id)) {
                // The fetch runs on PolyPlusClient.SCOPE and stores its result in the asset cache,
                // where later syncs pick it up.
                PolyPlusClient.SCOPE.launch {
                    CosmeticAssetCache.storeCosmetic(CosmeticAssetCache.fetchCosmetic(id))
                }
            }
        }
    }

    private fun wear(scene: Live, avatar: LobbyAvatar, cosmetics: List<AttachedCosmetic>) {
        // An equal list skips the re-wear.
        if (cosmetics == scene.worn[avatar.uuid].orEmpty()) return

        val equipment = (avatar as PlayerCosmeticsAccess).`polyplus$cosmeticEquipment`()
        // Everything worn is unequipped by slot before the new list is equipped.
        for (slot in equipment.equipped().map { it.cosmetic.slot }) equipment.unequip(slot)
        for (cosmetic in cosmetics) equipment.equip(cosmetic)
        scene.worn[avatar.uuid] = cosmetics
    }

    /** Keeps the local avatar's pet in line with the locally equipped pet cosmetic. */
    private fun syncLocalPet(avatar: LobbyAvatar) {
        val pet = CosmeticCatalog.localEquipped().equipped[BodySlot.Pet]
            ?.takeIf { CosmeticAssetCache.getPetDefinition(it) != null }
        // A pet with no definition in the asset cache counts as none.
        if (pet != null) {
            PetManager.ensurePet(avatar.uuid, pet)
        } else if (PetManager.currentPetCosmeticId(avatar.uuid) != null) {
            PetManager.despawn(avatar.uuid)
        }
    }

    private fun ambient(scene: Live) {
        if (!scene.started) return
        val level = scene.level
        val aim = scene.stage.anchor
        if (scene.mood.snow && particlesAllowed()) {
            // Six tries at 35% give about 2.1 flakes per tick, in a 32 × 11 × 32 box above the
            // anchor.
            repeat(6) {
                if (Random.nextDouble() < 0.35) {
                    val x = aim.x + Random.nextDouble(-16.0, 16.0)
                    val z = aim.z + Random.nextDouble(-16.0, 16.0)
                    val y = aim.y + Random.nextDouble(0.0, 11.0)
                    // Always-visible particles that drift slowly down.
                    level.addAlwaysVisibleParticle(ParticleTypes.WHITE_ASH, x, y, z, 0.015, -0.035, 0.01)
                }
            }
        }
        // Driven scenes read landings while stepping instead.
        if (driven != null) return
        for (avatar in scene.avatars) {
            if (avatar.consumeLanded()) land(avatar)
        }
    }

    private fun land(avatar: LobbyAvatar) {
        // Standing, non-spectral avatars wave when they land.
        if (avatar.pose == Pose.STANDING && !avatar.spectral) LobbyEntrance.wave(avatar)
    }

    /**
     * Idle behaviour of a landed avatar: its gaze wanders and, unless it is steered or
     * spectral, turns toward the current speaker.
     */
    private fun idle(avatar: LobbyAvatar, speaker: LobbyAvatar?, time: Double, elapsed: Double) {
        if (avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        val gaze = avatar.gaze
        // An avatar steered by the grab only drives its gaze.
        if (LobbyGrab.steer(avatar)) { gaze.drive(avatar, elapsed); return }
        val spectral = avatar.spectral
        // Spectral avatars wander 12°, others 30°.
        val amp = if (spectral) 12f else 30f
        gaze.wander(time, amp, avatar.landedTick.coerceAtLeast(0L) / 20.0)
        val rest = avatar.rest.yaw
        // The local avatar may be steered by framing instead.
        val steered = avatar.isLocal && LobbyFraming.steer(avatar, time)
        if (!steered && !spectral && speaker != null && speaker !== avatar) {
            val from = avatar.position()
            val to = speaker.position()
            // Yaw toward the speaker, with 0 facing +z. Example: a speaker straight along +x gives
            // atan2(−1, 0) = −90°.
            val toward = Math.toDegrees(atan2(-(to.x - from.x), to.z - from.z)).toFloat()
            // The turn is relative to the rest yaw and limited to 75° either way.
            val turn = Mth.wrapDegrees(toward - rest).coerceIn(-75f, 75f)
            // The body follows 20% of the turn, and the pitch takes 30% of the wander pitch.
            gaze.aim(rest + turn, gaze.wanderPitch * 0.3f, rest + turn * 0.2f)
        } else if (!steered) {
            // Otherwise the head wanders and the body follows 18% of it.
            gaze.aim(rest + gaze.wanderYaw, gaze.wanderPitch, rest + gaze.wanderYaw * 0.18f)
        }
        // An opened gift draws every look for a moment.
        LobbyGift.steer(avatar)
        // Spectral avatars do not greet.
        gaze.greet(if (spectral) 0f else gaze.greeting(time))
        gaze.drive(avatar, elapsed)
    }

    /** Unhooks the camera and the renderers from the scene level, unless the scene is embedded. */
    private fun detach(mc: Minecraft) {
        if (embedded) return
        mc.cameraEntity = null
        LobbyCompat.levelSink(mc).level = null
        mc.particleEngine.setLevel(null)
        mc.gameRenderer.setLevel(null)
    }

    /**
     * Runs a stage and abandons the scene if it throws, instead of propagating; fatal VM
     * errors other than a stack overflow still propagate. The stage is named in the log.
     */
    private inline fun guarded(stage: String, block: () -> Unit) {
        try {
            block()
        } catch (error: Throwable) {
            if (error is VirtualMachineError && error !is StackOverflowError) throw error
            abandon(stage, error)
        }
    }

    private fun abandon(stage: String, error: Throwable) {
        // A nested abandon from cleanup returns at once.
        if (abandoning) return
        abandoning = true
        try {
        LOBBY_LOGGER.error("Lobby scene {} failed, returning to the menu", stage, error)
        try {
            // The normal teardown reports FAILED to the session.
            release(LobbyPhase.FAILED)
        } catch (cleanup: Throwable) {
            // cleanup itself failed, so clear by hand, the scene must be gone at any price
            LOBBY_LOGGER.error("Lobby scene cleanup failed", cleanup)
            scrap()
        }
        // The phase ends FAILED even though a successful release set it to IDLE.
        phase = Phase.FAILED
        } finally { abandoning = false }
    }

    /**
     * Tears the scene down by hand when release itself threw: clears the state and runs every
     * cleanup step, ignoring any step that fails.
     */
    private fun scrap() {
        val mc = Minecraft.getInstance()
        // each step may throw again when end died midway, so none of this is trusted to run
        runCatching { end() }
        saved = null
        swappedIn = false
        binding = null
        val owner = session
        // Orphans any read still in flight.
        loadGeneration++
        live = null
        session = null
        sceneLevel = null
        driven = null
        labels = emptyList()
        overlayAlpha = 0f
        departProgress = 0f
        departNanos = 0L
        returnNanos = 0L
        lastPush = 0.0
        skyNanos = 0L
        skyReturn = false
        outNanos = 0L
        joinHeld = false
        heldFor = null
        departDone = null
        departed = null
        selected = null
        // The Compose state writes are wrapped, like each step below, so one failure does not skip
        // the rest.
        runCatching { focused = null }
        runCatching { currentId = null }
        runCatching { LobbySky.mood = LobbyMood.NEUTRAL }
        runCatching { LobbyHologram.reset() }
        runCatching { LobbyFraming.reset() }
        runCatching { LobbyWardrobe.reset() }
        runCatching { LobbyHerobrine.stop() }
        runCatching { LobbyAntics.reset() }
        runCatching { LobbyGrab.reset() }
        runCatching { LobbyGift.forget() }
        runCatching { detach(mc) }
        runCatching { owner?.finish(LobbyPhase.FAILED) }
        runCatching { LobbyEvents.ended() }
    }

    /** Releases the scene, finishing its session as idle. */
    @JvmStatic
    fun stop() = release(LobbyPhase.IDLE)

    /** Puts the play world back and resets the scene state. */
    private fun release(result: LobbyPhase) {
        // any in-flight load is now orphaned
        loadGeneration++
        switching = false
        reloadAfterLoad = false
        // Without a scene, a load in progress is stopped through its session; otherwise the phase
        // resets and the session finishes with the given result.
        val live = live
        if (live == null) {
            // no scene built yet: a pending load is stopped through its session
            if (phase != Phase.LOADING) { phase = Phase.IDLE; session?.finish(result); session = null }
            else session?.let { stopSession(it) }
            return
        }
        val scene = live
        val mc = Minecraft.getInstance()
        // The swap closes before the bind, so each restores the state it saved.
        end()
        binding?.let { unbind(it) }
        val owner = session
        // Read before the session is cleared.
        val inside = owner?.embedded == true
        this.live = null
        currentId = null
        LobbySky.mood = LobbyMood.NEUTRAL
        // The next scene's overlay fades in 0.4 s after its start.
        overlayDelay = 0.4
        skipPending = false
        labels = emptyList()
        overlayAlpha = 0f
        departProgress = 0f
        departNanos = 0L
        returnNanos = 0L
        lastPush = 0.0
        skyNanos = 0L
        skyReturn = false
        outNanos = 0L
        joinHeld = false
        heldFor = null
        departDone = null
        selected = null
        currentFov = 34f
        for (ease in cameraEases) {
            ease.snap(0.0)
        }
        focusSubject = null
        focusPointer = null
        wallReach = Double.POSITIVE_INFINITY
        releasing = false
        phase = Phase.IDLE
        focused = null
        driven = null
        inputsFailed = false
        hoveredTag = null
        leftTag = null
        LobbyWardrobe.reset()
        LobbyHerobrine.stop()
        LobbyAntics.reset()
        LobbyGrab.reset()
        LobbyGift.forget()
        LobbyHologram.reset()
        LobbyFraming.reset()
        // The local pet is despawned only when the scene is not embedded.
        if (!inside) scene.avatars.firstOrNull { it.isLocal }?.let { PetManager.despawn(it.uuid) }
        // The renderers are unhooked before the level closes.
        detach(mc)
        this.session = null
        sceneLevel = null
        // A failing close is logged, and the release continues.
        runCatching { scene.level.close() }.onFailure { LOBBY_LOGGER.warn("Level close failed", it) }
        LOBBY_LOGGER.info("Scene released")
        // The session is told only after all state is reset; listeners then hear ended.
        owner?.finish(result)
        LobbyEvents.ended()
    }

    /** The built scene while it is shown. */
    private class Live(
        val listener: ClientPacketListener,
        val level: ClientLevel,
        val gameMode: MultiPlayerGameMode,
        val rig: LocalPlayer,
        val stage: LobbyStage,
        val portrait: LobbyShot,
        val avatars: MutableList<LobbyAvatar>,
        var mood: LobbyMood,
        val captured: Long,
        val posts: MutableList<Pair<BlockPos, BlockState>>,
    ) {
        /** Next unused avatar entity id, starting past the stage's own avatars. */
        var nextAvatarId = 0x504C415A + avatars.size
        /**
         * Counts ticks toward the next 40-tick recast.
         */
        var friendTicks = 0
        /**
         * Set by publishFrame and cleared by onLevelRendered; onRenderHead swaps in only while it
         * is set.
         */
        var extracted = false
        /**
         * False until publishFrame starts the scene. While it is false, elapsed is 0 and the
         * ambient effects, recasts and wave time wait.
         */
        var started = false
        /**
         * Wall-clock stamp that elapsed counts from; jumpOpening moves it back.
         */
        var startNanos = 0L
        /** Build time, in nanos. */
        val builtNanos = Util.getNanos()
        /** Frame count. */
        var frames = 0L
        var published = false
        /** Whether a frame has been drawn. */
        var drawn = false
        /** Ticks spent without the scene starting. */
        var unstartedTicks = 0
        var frameTime = 0.0
        var frameLook = Vec3(0.0, 0.0, 0.0)
        /** Cosmetics attached per player. */
        val worn = HashMap<UUID, List<AttachedCosmetic>>()
        /**
         * Cosmetic ids fetched in the current 100-tick window.
         */
        val requestedCosmetics = HashSet<Int>()
        var requestTicks = 0

        /** Simulation tick clock. */
        var simTick = 0L
        /** Each friend's join tick. */
        val joined = HashMap<UUID, Long>()
        /** Per-avatar sight verdicts. */
        val sight = HashMap<LobbyAvatar, Sight>()
        /** The eye position the sight verdicts were last cast from. */
        var sightEye: Vec3? = null
        /** Scene particle engine. */
        var particles: ParticleEngine? = null
        /** Extra scene entities. */
        val props = ArrayList<Entity>()
    }

    /** A name label projected to screen space. */
    data class Label(
        val name: String,
        val x: Float,
        val y: Float,
        val isLocal: Boolean,
        val invite: String? = null,
        val whereabouts: String? = null,
    ) {
        /** Whether [other] shows the same tag (name, local mark, invite, whereabouts), wherever it stands. */
        infix fun sameTag(other: Label): Boolean =
            name == other.name && isLocal == other.isLocal && invite == other.invite && whereabouts == other.whereabouts

        /** The tag's anchor in pixels across [width]: [x] in [-1,1] maps to [0,width]. */
        fun pixelX(width: Int): Int = ((x + 1.0) * 0.5 * width).toInt()

        /** The tag's anchor in pixels down [height]: [y] in [-1,1] maps to [height,0], growing downward. */
        fun pixelY(height: Int): Int = ((1.0 - y) * 0.5 * height).toInt()
    }

    /**
     * Handles a finished load: drops it if a newer load started, otherwise enters the scene, detaching and failing if entering throws.
     */
    private fun onLoaded(generation: Int, entry: LobbySceneEntry, mc: Minecraft, loaded: Loaded?, error: Throwable?) {
        // A read from an older generation is dropped without touching the stage.
        if (generation != loadGeneration) {
            LOBBY_LOGGER.debug("Scene {} load abandoned", entry.id)
            return
        }
        if (error != null) { fail(entry, error); return }
        // loaded is non-null whenever error is null.
        runCatching { enter(mc, loaded!!) }.onFailure { error ->
            sceneLevel = live?.level
            // If entering threw, the client is unhooked from the half-built level and the chain
            // continues.
            detach(mc)
            fail(entry, error)
        }
    }

    /** What the client had before the scene took over, restored when it leaves. */
    private class Saved(
        val scene: ClientLevel,
        val level: ClientLevel?,
        val player: LocalPlayer?,
        val gameMode: MultiPlayerGameMode?,
        val camera: Entity?,
        val reach: Int,
    ) {
        /**
         * Set only when the scene swaps in its own particle engine.
         */
        var particles: ParticleEngine? = null
        /** The previous camera view. */
        var view: CameraType? = null
    }

    /**
     * Projects world positions into normalized device coordinates from the frame's matrices. Buffers are reused across frames.
     */
    internal class Projector {
        /**
         * Reused on every frame instead of being reallocated.
         */
        private val matrix = Matrix4f()
        private val point = Vector3f()
        private var originX = 0.0
        private var originY = 0.0
        private var originZ = 0.0
        /**
         * Result of the last project call, in normalised device coordinates.
         */
        var x = 0.0
        var y = 0.0

        /** Captures the frame's view-projection and the camera position points are made relative to. */
        fun begin(renderer: GameRenderer, fov: Float) {
            val camera = LobbyCompat.camera(renderer)
            camera.getViewRotationProjectionMatrix(matrix)
            // Positions are made relative to the camera before the float conversion, which keeps
            // precision far from the world origin.
            val origin = camera.position()
            originX = origin.x
            originY = origin.y
            originZ = origin.z
        }

        fun project(px: Double, py: Double, pz: Double) {
            // transformProject includes the perspective divide, so an on-screen point lands in
            // −1..1, and a point straight ahead gives 0,0. Points behind the camera come out
            // mirrored, which is why publishFrame checks ahead first.
            matrix.transformProject(point.set((px - originX).toFloat(), (py - originY).toFloat(), (pz - originZ).toFloat()))
            x = point.x.toDouble()
            y = point.y.toDouble()
        }

    }

    /**
     * Inputs frozen for one frame.
     */
    private class Driven(
        val elapsed: Double, val clock: Long, val mouseX: Float, val mouseY: Float,
        val aspect: Double,
        val cast: LobbyCast,
        val reveal: LobbyReveal,
    )
}
