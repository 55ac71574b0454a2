/*
 * Builds and runs a client-side set piece in the lobby: a pile of gift props, optionally with a
 * tree and an advent board, placed in free block cells near the local avatar's rest spot. Each
 * `tick` first settles the on-screen panel layout and then either places the scene, keeps it in
 * step with `doors`, or takes it down. Placement scores candidate pieces through `GiftStage`,
 * spawns props through `LobbyProps`, and clears and lights blocks, remembering each replaced state
 * so `restore` can write them back. `sight`, `hover`, `charge`, `open` and `close` take the
 * projected props and turn pointer input into peeks, a glow, sparks and a celebration.
 */
package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonParser
import java.io.InputStreamReader
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random
import kotlin.text.Charsets
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.SectionPos
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundEvents
import net.minecraft.util.Mth
import net.minecraft.world.level.LightLayer
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.LightBlock
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.utils.PlusRendererNatives

internal object LobbyGift {
    /**
     * Every `setBlock` here uses these flags, so placing, lighting and restoring all write blocks
     * the same way.
     */
    private const val FLAGS = 18
    /**
     * `clearCover` stretches the board's footprint this many blocks past its far edge in the
     * toward direction, sampling every `COVER_STEP` blocks, and clears heights 0 to `COVER_HEIGHT`
     * above the cell (three block layers).
     */
    private const val COVER_APRON = 2.5
    private const val COVER_STEP = 0.5
    private const val COVER_HEIGHT = 2
    /**
     * Divides a `System.nanoTime` difference into seconds for the `LOOK_SECONDS` check in `steer`.
     */
    private const val NANOS = 1_000_000_000.0
    /**
     * `scan` covers a 13 by 13 square of columns around home, minus the home column itself: 168
     * candidates.
     */
    private const val REACH = 6
    /**
     * `room` looks at most this many blocks up; an open column reports `Double.MAX_VALUE`.
     */
    private const val MAX_ROOM = 4
    private const val HOME_WAIT_TICKS = 60
    /**
     * A floor counts only if its collision top sits between this share of a block and a full
     * block, so a bottom slab (0.5) is rejected.
     */
    private const val FLOOR_MIN = 0.85
    /**
     * Two floor heights closer than this count as the same level, for gift seats and board floors.
     */
    private const val FLUSH = 0.3
    private const val LOCAL_MARGIN = 0.1
    /**
     * Half width and height of the box that stands for an avatar during placement.
     */
    private const val FIGURE_HALF = 0.5
    private const val FIGURE_HEIGHT = 1.8
    /**
     * The UI anchor is projected this far above the tallest prop.
     */
    private const val ANCHOR_LIFT = 0.35
    /**
     * Sight tests and the behind-the-camera check aim this far above the spot's floor.
     */
    private const val SIGHT_LIFT = 1.0
    /**
     * A ray that stops at most this much short of its target still counts as seeing it.
     */
    private const val SIGHT_SLACK = 0.5
    private const val LOOK_SECONDS = 3.5
    private const val EYE = 1.62
    /**
     * Share of the head's turn passed to the body in `steer`.
     */
    private const val BODY_SHARE = 0.55f
    private const val PITCH_LIMIT = 45f
    private const val SCREEN_LEFT = -1.0
    /**
     * Padding, in screen units, added on every side of a panel box in `panels`.
     */
    private const val PANEL_PAD = 0.04
    /**
     * A cell or avatar slot within this distance on both axes of another slot or a placed figure
     * counts as crowded.
     */
    private const val SLOT_CLEARANCE = 1.0
    /**
     * Fallback durations given to `Model.ticks` when an animation's length is not known.
     */
    private const val PEEK_TICKS = 10
    private const val CLOSE_TICKS = 10
    private const val CHEER_TICKS = 30
    /**
     * Number of unchanged ticks `settle` waits before it takes the panel layout as settled.
     */
    private const val STEADY_TICKS = 3
    /**
     * Panel coordinates are scaled by this and rounded, so changes smaller than about 1/800 leave
     * the signature the same.
     */
    private const val SIGNATURE_GRAIN = 400f
    /**
     * Extra ticks after the close animation before a closed gift departs.
     */
    private const val LEAVE_PAUSE = 4
    /**
     * Smallest gap between two peeks of one gift: 0.6 seconds.
     */
    private const val PEEK_GAP_NANOS = 600_000_000L
    private const val OPEN_PITCH = 1.1f
    private const val CLOSE_PITCH = 1.0f
    private const val VOLUME = 0.8f
    /**
     * Light block level used for the glow.
     */
    private const val GLOW_LEVEL = 15
    /**
     * Rim sparks start this far outside the gift's half width, at `RIM_SHARE` of its height;
     * `BOW_SHARE` of sparks come from the bow instead, within `BOW_REACH` of its tip.
     */
    private const val RIM_OUT = 0.015
    private const val RIM_SHARE = 0.8
    private const val BOW_SHARE = 0.3
    private const val BOW_REACH = 0.18
    /**
     * Ranges for the random upward speed and sideways drift of sparks; `SPARK_PUSH` pushes rim
     * sparks outward.
     */
    private const val SPARK_LIFT_MIN = 0.02
    private const val SPARK_LIFT_MAX = 0.045
    private const val SPARK_DRIFT = 0.006
    private const val SPARK_PUSH = 0.008
    /**
     * Smoke particles per puff, fewer under reduced motion, scattered within `PUFF_SPREAD` and
     * drifting by the limits below.
     */
    private const val PUFFS = 10
    private const val REDUCED_PUFFS = 3
    private const val PUFF_SPREAD = 0.25
    private const val PUFF_DRIFT = 0.025
    private const val PUFF_LIFT = 0.04
    /**
     * Board placement numbers: the gap beside a tree, the toward offset in front of or behind it,
     * and the turn toward the tree.
     */
    private const val BOARD_GAP = 0.35
    private const val BOARD_TOWARD = -0.4
    private const val BOARD_TURN = -20f
    /**
     * Board scales, tried from largest to smallest.
     */
    private val BOARD_SCALES = doubleArrayOf(1.0, 0.85, 0.7)
    /**
     * Signs that put the board on one side of the tree or the other.
     */
    private val BOARD_SIDES = doubleArrayOf(1.0, -1.0)
    /**
     * A board behind the tree sits at `BOARD_BACK` toward and is pulled in sideways by
     * `BOARD_BACK_SHARE`.
     */
    private const val BOARD_BACK = -2.4
    private const val BOARD_BACK_SHARE = 0.85
    /**
     * Classpath root for bundled lobby assets, read by `stream`.
     */
    private const val ROOT = "/assets/polyplus/lobby/advent/"
    /**
     * Texture paths are built under this prefix in the `polyplus` namespace.
     */
    private const val TEXTURES = "lobby/advent/"
    private const val GIFTS = "gifts/"
    private const val TREE_DIR = "tree/"
    private const val GIFT = "gift"
    private const val TREE = "tree"
    private const val LID = "lid"
    private const val BOW = "bow"
    private const val STAR = "star"
    private const val IDLE = "idle"
    private const val OPEN = "open"
    private const val CLOSE = "close"
    private const val PEEK = "peek"
    private const val CHARGE = "charge"
    private const val CHEER = "cheer"
    /**
     * Animation states loaded for gifts and for the tree.
     */
    private val GIFT_STATES = listOf(IDLE, PEEK, CHARGE, OPEN, CLOSE)
    private val TREE_STATES = listOf(IDLE, CHEER)
    /**
     * Gift pile sizes offered as pieces, largest first.
     */
    private val PILE_SIZES = intArrayOf(6, 4, 3, 2)
    /**
     * Tree scales; the base model serves 1, the others are rebuilt shapes.
     */
    private val TREE_SCALES = floatArrayOf(1f, 0.8f, 0.65f)
    /**
     * A collision shape no taller than this counts as thin cover in `cover`.
     */
    private const val COVER_TOP = 0.0626
    /**
     * Shape and colour ids must match this, since they become parts of asset and texture paths.
     */
    private val VARIANT = Regex("[a-z0-9_-]+")
    /**
     * Column scan order in `scan`: same height, then one below, then one above.
     */
    private val RISES = intArrayOf(0, -1, 1)
    /**
     * The four horizontal neighbours sampled for `GiftSpot.sunk`.
     */
    private val NEIGHBOURS: List<Pair<Int, Int>> = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)

    /**
     * Whether the scene is requested; while false, `tick` takes down any placed scene.
     */
    @Volatile
    var wanted = false

    /**
     * Adds trees and the board to the candidates; if it changes, the placed scene is rebuilt.
     */
    @Volatile
    var festive = false

    /**
     * `settle` records a home layout only while this is set.
     */
    @Volatile
    var home = false
    /**
     * Panel boxes taken by `settle` once steady; null until then and after a resize.
     */
    private var homePanels: List<GiftBox>? = null
    /**
     * Last panel signature `settle` saw, compared each tick to detect movement.
     */
    private var lastShown: List<Int> = emptyList()
    /**
     * Ticks counted by `settled` while no home layout exists.
     */
    private var waited = 0
    /**
     * Packed window size from `windowKey`; 0 until the first tick.
     */
    private var window = 0L
    /**
     * Set when a scene was placed before the layout settled or the window resized, so `settle`
     * takes it down once the layout settles.
     */
    private var redo = false

    /** Inputs under which placement found no spot; a retry waits until they differ. */
    private var failedInputs: List<Any?>? = null

    /** Inputs of a festive placement whose board is not shown yet; placement redoes when they change. */
    private var partialInputs: List<Any?>? = null

    /** Panel signature the home layout was taken under. */
    private var homeMark: List<Int> = emptyList()
    /**
     * Consecutive ticks the panel signature stayed unchanged.
     */
    private var steady = 0

    /**
     * Doors the pile is seated against; `sync` compares it with the placed scene's copy by
     * equality.
     */
    @Volatile
    internal var doors: List<GiftDoor> = emptyList()

    /**
     * Avatar slots taken or crowded by the placed scene; emptied by `drop`.
     */
    @Volatile
    internal var reserved: List<LobbySlot> = emptyList()
    /**
     * Compose-backed UI state; each is written only when its value changes, to avoid needless
     * recomposition.
     */
    var anchor by mutableStateOf<GiftAnchor?>(null)
        private set
    var isOpen by mutableStateOf(false)
        private set
    internal var hovered by mutableStateOf<GiftHit?>(null)
        private set
    /**
     * Both loads run once; with natives missing every model is null, so `gifts` is empty and
     * `tree` null.
     */
    private val gifts by lazy(::loadGifts)
    private val tree by lazy(::loadTree)
    /**
     * Scaled trees share the base prop, geometry and texture; a scale whose shape cannot be
     * rebuilt is dropped.
     */
    private val trees: List<Model> by lazy {
        val base = tree ?: return@lazy emptyList()
        TREE_SCALES.toList().mapNotNull { scale ->
            if (scale == 1f) base
            else GiftShapes.of(base.geometry, scale.toDouble(), LID, STAR)?.let { Model(base.prop, base.geometry, base.texture, it, scale) }
        }
    }
    /**
     * The current scene; null when nothing is placed.
     */
    private var placed: Placed? = null
    /**
     * Level the last placement was tried on; while it matches, `tick` does not try again unless
     * the inputs change.
     */
    private var tried: ClientLevel? = null
    /**
     * Whether the spot was in line of sight from the eye on the last tick.
     */
    private var clear = false
    /**
     * Whether the last `sight` pass projected the scene on screen; `target` answers nothing
     * otherwise.
     */
    private var framed = false
    /**
     * Gates `open` and `close` so each takes effect once per opening.
     */
    private val latch = GiftLatch()
    private val sparkle = GiftSparkle()
    /**
     * Gift open now, gift in its charge pose, prop under the cursor, and the point the avatar
     * looks at after opening with when it started.
     */
    private var opened: Prop? = null
    private var charging: Prop? = null
    private var pointed: GiftTarget? = null
    private var gaze: Vec3? = null
    private var openedNanos = 0L
    /**
     * Loaded prop models keyed by asset directory, so every colour of a shape reuses the model
     * loaded with the first colour's art.
     */
    private val props = HashMap<String, PropModel>()

    internal fun ready(): Boolean = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying()

    /**
     * Lookup only: unlike `hover`, this neither peeks nor updates `hovered`.
     */
    internal fun hit(x: Double, y: Double): GiftHit? = target(x, y)?.let { GiftHit(it.key) }

    /** Peeks whatever is newly under the cursor and reports it. */
    internal fun hover(x: Double, y: Double): GiftHit? {
        // Only a change of target peeks, so resting the cursor on a gift does not restart the
        // peek; the tree has no seat and never peeks.
        val over = target(x, y)
        if (over != pointed) {
            pointed = over
            if (over is Prop && over.seat != null) peek(over)
        }
        // `hovered` is written only when it differs, keeping compose writes to real changes.
        return over?.let { GiftHit(it.key) }.also {
            if (it != hovered) hovered = it
        }
    }

    /** Clears the pointed gift and the hover. */
    fun leave() {
        pointed = null
        if (hovered != null) hovered = null
    }

    /** Plays the anticipation pose on the gift seated for [key]. */
    internal fun charge(key: SlotKey) {
        // Charging is ignored while a gift is open or nothing is placed, and only a gift that is
        // not leaving can charge.
        if (isOpen) return
        val spot = placed ?: return
        val prop = spot.gifts.firstOrNull { it.seat?.key == key && it.leave == 0 } ?: return
        charging = prop
        // Clearing the peek countdown stops `animate` from dropping this pose back to idle.
        prop.peek = 0
        // Under reduced motion the gift stays idle, while the celebration still anticipates from
        // its lid.
        prop.entity.play(if (Motion.reduced) IDLE else CHARGE)
        LobbyCelebration.anticipate(lid(prop))
    }

    /** Restores the parked pose when a charge ends without an opening. */
    fun release() {
        // A gift that was opened meanwhile keeps its open pose.
        val prop = charging ?: return
        charging = null
        if (prop != opened) prop.entity.play(IDLE)
        LobbyCelebration.calm()
    }

    internal fun open(key: SlotKey?) {
        val spot = placed
        val prop = spot?.let { pick(it, key) }
        // A proxy is a gift opened for a key other than its own; when it departs, `depart`
        // releases its seat instead of claiming it.
        prop?.let { it.proxy = key != null && it.seat?.key != key }
        if (spot == null || prop == null) {
            charging = null
            LobbyCelebration.celebrate()
            return
        }
        // A second open while the latch is held does nothing.
        if (!latch.open()) return
        isOpen = true
        opened = prop
        charging = null
        prop.let {
            // The pinned seat stays while the gift is open and is unpinned in `depart`.
            prop.seat?.pinned = true
            prop.peek = 0
            prop.entity.play(OPEN)
            sound(true)
            openedNanos = System.nanoTime()
            val origin = lid(prop)
            gaze = origin
            val crown = spot.tree?.let(::tip)
            cheer()
            LobbyCelebration.celebrate(origin, crown)
        }
    }

    /** Prefers the gift seated for [key], else the lit gift in the lowest slot. */
    private fun pick(spot: Placed, key: SlotKey?): Prop? {
        // Gifts counting down to leave are never picked.
        val live = spot.gifts.filter { it.leave == 0 }
        // Example: with no key, lit gifts in slots 2 and 0 give slot 0; an unseated gift sorts
        // last through `Int.MAX_VALUE`.
        return key?.let { live.firstOrNull { it.seat?.key == key } }
            ?: live.filter(::lit).minByOrNull { it.seat?.slot ?: Int.MAX_VALUE }
    }

    fun close() {
        // Runs only when the latch agrees, and `isOpen` falls even if no gift was recorded.
        if (!latch.close()) return
        isOpen = false
        val prop = opened ?: return
        opened = null
        prop.entity.play(CLOSE)
        sound(false)
        // The gift is marked gone from `live` now, but stays as a prop until its leave countdown
        // ends.
        prop.live = false
        // Example: with the close animation's length unknown, the fallback 10 ticks plus
        // `LEAVE_PAUSE` gives 14 ticks before `depart`.
        prop.leave = prop.model.ticks(CLOSE, CLOSE_TICKS) + LEAVE_PAUSE
        if (pointed == prop) leave()
    }

    /**
     * Runs once per tick: settle the layout first, then keep, rebuild, place or take down the
     * scene for [level].
     */
    internal fun tick(level: ClientLevel, stage: LobbyStage, avatars: List<LobbyAvatar>, eye: Vec3?, allowed: Boolean) {
        settle()
        // A scene left on another level is restored; if that throws, its state is still dropped so
        // placement can start again.
        placed?.takeIf { it.level != level }?.let { runCatching { restore(it) }.onFailure { drop() } }
        val local = avatars.firstOrNull { it.isLocal }
        val current = placed
        if (wanted && allowed && local != null) {
            if (current != null) {
                // While the board is still pending, any change in inputs restores the scene and
                // skips the rest of this tick.
                partialInputs?.takeIf { inputs(avatars) != it }?.also {
                    partialInputs = null
                    restore(current)
                    return
                }
                // A festive change, a removed prop entity or a lost board rebuilds the scene
                // through `restore`, which clears `tried`.
                if (
                    current.festive != festive ||
                    current.tree?.entity?.removed == true ||
                    current.gifts.any { it.entity.removed } ||
                    LobbyAdvent.lost()
                ) {
                    restore(current)
                } else {
                    sync(current, false)
                    keep(current)
                    animate(current)
                    twinkle(current)
                    // Without an eye position the spot counts as unseen.
                    clear = eye?.let { visible(level, it, current) } ?: false
                    LobbyAdvent.tick(level, eye)
                }
            } else {
                val inputs = inputs(avatars)
                // A failed try on this level is retried only after its inputs change.
                if (tried == level && failedInputs?.let { inputs != it } == true) tried = null
                if (tried != level && settled()) {
                    tried = level
                    // Placed before the home layout settled: redo once it does.
                    if (homePanels == null) redo = true
                    waited = 0
                    val done = place(level, stage, avatars, local)
                    // Inputs are kept only on failure, so a success is not retried.
                    failedInputs = if (done) null else inputs
                    // A festive scene whose board has a footprint but is not shown yet keeps its
                    // inputs, so a later change rebuilds it.
                    partialInputs = if (done && festive && LobbyAdvent.footprint() != null && !LobbyAdvent.shown()) inputs else null
                }
            }
        } else if (current != null) {
            // Not wanted, not allowed or no local avatar: the placed scene is taken down.
            restore(current)
        }
    }

    /** Ready to place: the reveal has begun and, without a home layout, [HOME_WAIT_TICKS] ticks have passed outside onboarding. */
    private fun settled(): Boolean {
        // Example: with no home layout and onboarding off, `waited` reaches 61 before this returns
        // true, since 60 still counts as waiting.
        if (!LobbyScene.revealStarted()) return false
        if (homePanels == null) {
            if (LobbyFraming.onboarding) return false
            waited += 1
            if (waited <= HOME_WAIT_TICKS) return false
        }
        return true
    }

    /**
     * Projects the scene each frame to set `anchor` and each prop's screen box and depth, hiding
     * the anchor when the spot is hidden, unrevealed or off screen.
     */
    internal fun sight(projector: LobbyScene.Projector, eye: Vec3, look: Vec3) {
        LobbyAdvent.sight(projector, eye, look)
        val spot = placed
        framed = false
        if (spot == null || !clear || !ready() || LobbyScene.unrevealed(spot.pos.x, spot.pos.z)) return hide()
        // A non-positive dot product with the look vector puts the spot behind the eye.
        if ((spot.x - eye.x) * look.x + (spot.y + SIGHT_LIFT - eye.y) * look.y + (spot.z - eye.z) * look.z <= 0.0) return hide()

        spot.tree?.let { frame(projector, eye, look, it) }
        for (gift in spot.gifts) frame(projector, eye, look, gift)
        // The anchor sits over the tree, else over the tallest gift, else `SIGHT_LIFT` above the
        // floor.
        val top = spot.tree?.let { it.y + it.model.shape.height }
            ?: spot.gifts.maxOfOrNull { it.y + it.model.shape.height }
            ?: (spot.y + SIGHT_LIFT)
        projector.project(spot.x, top + ANCHOR_LIFT, spot.z)
        val x = projector.x.toFloat()
        val y = projector.y.toFloat()
        // Points outside the -1..1 screen square, or not finite, hide the anchor.
        if (abs(x) > 1f || abs(y) > 1f || !x.isFinite() || !y.isFinite()) return hide()
        framed = true
        anchor.let { known -> if (known == null || known.x != x || known.y != y) anchor = GiftAnchor(x, y) }
    }

    /**
     * Turns [avatar] toward the opened lid for `LOOK_SECONDS`, then clears the gaze.
     */
    internal fun steer(avatar: LobbyAvatar) {
        val target = gaze ?: return
        if (placed == null || openedNanos == 0L) return
        if ((System.nanoTime() - openedNanos) / NANOS > LOOK_SECONDS) {
            openedNanos = 0L
            gaze = null
            return
        }
        val feet = avatar.position()
        val dx = target.x - feet.x
        val dy = target.y - (feet.y + EYE)
        val dz = target.z - feet.z
        // Yaw uses the game's convention; pitch is the angle from the eye, `EYE` above the feet.
        val yaw = Math.toDegrees(atan2(-dx, dz)).toFloat()
        // Pitch is clamped to [PITCH_LIMIT] either way.
        val pitch = (-Math.toDegrees(atan2(dy, hypot(dx, dz))).toFloat()).coerceIn(-PITCH_LIMIT, PITCH_LIMIT)
        // The body turns a share of the wrapped difference: rest 0 and yaw 90 give a body yaw of
        // 49.5.
        val rest = avatar.rest.yaw
        avatar.gaze.aim(yaw, pitch, rest + Mth.wrapDegrees(yaw - rest) * BODY_SHARE)
    }

    fun forget() {
        // A failing restore is ignored; the later `drop` still clears the state.
        placed?.let { runCatching { restore(it) } }
        LobbyCelebration.forget()
        LobbyAdvent.forget()
        drop()
        tried = null
    }

    private fun hide() {
        if (anchor != null) anchor = null
    }

    /**
     * Answers only while the scene is framed, anchored and `ready`.
     */
    private fun target(x: Double, y: Double): GiftTarget? {
        val spot = placed ?: return null
        if (!framed || anchor == null || !ready()) return null
        return GiftTargets.pick(spot.targets, x, y)
    }

    internal fun crown(): Vec3? = tip(placed?.tree ?: return null)
    /**
     * Every prop is spawned at its model's scale with its texture.
     */
    private fun spawn(level: ClientLevel, model: Model, x: Double, y: Double, z: Double, yaw: Float): LobbyProp =
        LobbyProps.spawn(model.prop, level, model.texture, x, y, z, yaw, model.scale)

    /** Loads every listed shape and colour; invalid ids are skipped. */
    private fun loadGifts(): List<Model> {
        // The index maps each shape id to its colour ids; a missing or unreadable index is logged
        // and gives no gifts.
        val listed = runCatching {
            stream(GIFTS + "index.json")?.use { listing ->
                JsonParser.parseReader(InputStreamReader(listing)).asJsonObject.entrySet().map { (shape, colours) ->
                    shape to colours.asJsonArray.map { it.asString }
                }
            } ?: error("gifts/index.json is missing")
        }.onFailure { LOBBY_LOGGER.warn("Gift list did not load", it) }.getOrNull().orEmpty()
        // Duplicate colours are dropped and each valid pair becomes one model; a model that fails
        // to load is skipped.
        return listed.flatMap { (shape, colours) ->
            if (!VARIANT.matches(shape)) {
                LOBBY_LOGGER.warn("Gift shape {} has an invalid id", shape)
                emptyList()
            } else colours.distinct().mapNotNull { colour ->
                if (!VARIANT.matches(colour)) {
                    LOBBY_LOGGER.warn("Gift colour {} of {} has an invalid id", colour, shape)
                    null
                } else model("$GIFTS$shape/", GIFT, GIFT_STATES, BOW, colour)
            }
        }
    }

    private fun loadTree(): Model? = model(TREE_DIR, TREE, TREE_STATES, STAR)

    /**
     * Loads geometry, shape, skin and animation for one model from [dir]; any missing piece logs
     * and gives null. The animation file is optional.
     */
    private fun model(dir: String, name: String, states: List<String>, tip: String, skin: String = name): Model? {
        if (!PlusRendererNatives.available) return null
        return runCatching {
            val geo = text("$dir$name.geo.json") ?: error("$dir$name.geo.json is missing")
            val geometry = PropGeometryParser.parse(JsonParser.parseString(geo).asJsonObject)
            val shape = GiftShapes.of(geometry, 1.0, LID, tip) ?: error("$dir$name.geo.json has no cubes")
            val art = stream("$dir$skin.png")?.use { it.readBytes() } ?: error("$dir$skin.png is missing")
            // The prop model is cached per directory, so later colours of a shape reuse the first
            // one loaded.
            val prop = props[dir] ?: PropModel.load(geo, text("$dir$name.animation.json"), art, name, states)
                .also { props[dir] = it }
            // Textures are referenced as `polyplus:lobby/advent/<dir><skin>.png`.
            Model(prop, geometry, Identifier.fromNamespaceAndPath("polyplus", "$TEXTURES$dir$skin.png"), shape)
        }.onFailure { LOBBY_LOGGER.warn("Lobby model {} did not load", dir, it) }.getOrNull()
    }

    /**
     * Reads the asset as UTF-8 text, or null if it is absent.
     */
    private fun text(name: String): String? = stream(name)?.use { String(it.readBytes(), Charsets.UTF_8) }

    /** Reads a bundled asset under [ROOT]. */
    private fun stream(name: String) = LobbyGift::class.java.getResourceAsStream(ROOT + name)

    /** The settled home layout, or the live one. */
    private fun layout(): List<GiftBox> = homePanels ?: panels()

    /**
     * Chooses a cell and piece near the local avatar, spawns the tree and seats gifts, stands the
     * board and reserves crowded slots. It returns false only when no spot fits; with no gift
     * models it returns true, so the try counts as done.
     */
    private fun place(level: ClientLevel, stage: LobbyStage, avatars: List<LobbyAvatar>, local: LobbyAvatar): Boolean {
        val models = gifts
        if (models.isEmpty()) return true
        val rest = local.rest.pos
        val camera = stage.camera()
        val view = GiftView(camera.x, camera.y, camera.z, stage.yaw.toDouble(), stage.pitch.toDouble(), 34.0, aspect())
        // Placement centres on the block holding the local rest position.
        val home = LobbyCompat.blockAt(rest)
        val cells = scan(level, stage, home)
        val self = GiftFigure(rest.x, rest.y, rest.z, FIGURE_HALF, FIGURE_HEIGHT)
        val present = avatars.filterNot { it.isLocal }.map { figure(it.rest.pos) }
        // Every avatar slot except the local one, whose cells stay free.
        val slots = (stage.slots + stage.background).filter { it !== local.rest }.map { it.pos }
        // Cells beside another avatar slot stay free.
        fun defers(cell: GiftCell): Boolean = slots.any { abs(it.x - (cell.x + 0.5)) < SLOT_CLEARANCE && abs(it.z - (cell.z + 0.5)) < SLOT_CLEARANCE }
        val reservedKeys = cells.filter(::defers).mapTo(HashSet()) { GiftStage.key(it.x, it.z) }
        // Seed from the home block and the stage yaw, so the same home and facing give the same
        // arcs and pile.
        val seed = home.asLong() * 31L + stage.yaw.toBits()
        // Each arc is sized for the widest and tallest gift, so any variant fits any slot.
        val radius = models.maxOf { max(it.shape.spread, it.shape.round) }
        val height = models.maxOf { it.shape.height }
        // Pieces are listed as boarded trees, then bare trees, then piles from 6 gifts down to 2.
        val pieces = ArrayList<GiftPiece>(PILE_SIZES.size + TREE_SCALES.size)
        val owners = HashMap<GiftShape, Model>()
        if (festive) {
            // Every tree size with the board behind it or beside it, at each board scale.
            LobbyAdvent.footprint()?.let { board ->
                for (shrink in BOARD_SCALES) for (option in trees) for (back in arrayOf(true, false)) for (side in BOARD_SIDES) {
                    val half = board.half * shrink
                    // Example: tree round 1.0, board half 0.5: behind gives (1.0 + 0.5) × 0.85 =
                    // 1.275, beside gives 1.0 + 0.5 + 0.35 = 1.85, signed by side.
                    val lateral = side * (if (back) (option.shape.round + half) * BOARD_BACK_SHARE else option.shape.round + half + BOARD_GAP)
                    pieces += GiftPiece(
                        option.shape,
                        GiftArc.plan(option.shape.round, radius, seed),
                        radius,
                        height,
                        board = GiftBoard(lateral, if (back) BOARD_BACK else BOARD_TOWARD, half, board.depth * shrink, board.height * shrink, shrink)
                    )
                    // Maps the shape back to its tree model, since the chosen piece carries only
                    // the shape.
                    owners[option.shape] = option
                }
            }
            // Bare trees, without a board.
            for (option in trees) {
                pieces += GiftPiece(option.shape, GiftArc.plan(option.shape.round, radius, seed), radius, height)
                owners[option.shape] = option
            }
        }
        for (size in PILE_SIZES) pieces += GiftPiece(null, GiftArc.plan(null, radius, seed, size), radius, height)
        val reasons = GiftReasons()
        val figures = listOf(self) + present
        // Line of sight is tested from the stage camera, not from the eye.
        val sees: (Double, Double, Double) -> Boolean = { x, y, z -> seen(level, camera, Vec3(x, y, z)) }
        var scene = GiftStage.choose(view, self, cells, figures, SCREEN_LEFT, pieces, reservedKeys, layout(), reasons, sees = sees)
        var path = "normal"
        var slot: GiftSlotScene? = null
        var claim: LobbySlot? = null
        val stand = LobbyAdvent.footprint()?.takeIf { festive }
        if (stand != null && scene?.piece?.board == null) {
            // Without a board in the scene, the board tries a free avatar slot.
            val free = (stage.slots + stage.background).filter { it !== local.rest }
            val spots = free.map { GiftSlotSpot(it.pos.x, it.pos.z) }
            val alone = GiftPiece(null, emptyList(), radius, height, board = GiftBoard(0.0, 0.0, stand.half, stand.depth, stand.height))
            val current = scene
            // With no scene, boarded pieces and the lone board are tried on free slots among all
            // figures, then with only the local figure.
            if (current == null) {
                val found = GiftStage.slot(view, self, cells, figures, SCREEN_LEFT, pieces.filter { it.board != null } + alone, spots, layout(), reasons, sees)
                    ?: GiftStage.slot(view, self, cells, listOf(self), SCREEN_LEFT, listOf(alone), spots, layout(), reasons, sees)
                if (found != null) {
                    scene = found.scene
                    claim = free[found.slot]
                    path = if (found.scene.piece.tree != null) "party slot with tree" else "party slot"
                }
            } else {
                // With a scene, the lone board goes to a slot clear of what the scene puts down.
                val placedProps = occupied(view, current)
                slot = GiftStage.slot(view, self, cells, figures, SCREEN_LEFT, listOf(alone), spots, layout(), reasons, sees, placedProps)
                    ?: GiftStage.slot(view, self, cells, listOf(self), SCREEN_LEFT, listOf(alone), spots, layout(), reasons, sees, placedProps)
                val found = slot
                if (found != null) {
                    claim = free[found.slot]
                    path = "normal, board on party slot"
                }
            }
        }
        // No slot took the board.
        if (stand != null && scene?.piece?.board == null && slot == null && claim == null) {
            // No slot took the board: stand it on a free cell beside the scene, or place it first.
            val current = scene
            val props = if (current == null) figures else figures + occupied(view, current)
            val near = beside(view, self, cells, props, reservedKeys, stand, radius, height, reasons, sees)
            if (near != null && current == null) {
                scene = near.scene
                path = "board alone"
            } else if (near != null) {
                slot = near
                path = "$path, board beside"
            } else if (current != null) {
                val first = beside(view, self, cells, figures, reservedKeys, stand, radius, height, reasons, sees)
                if (first != null) {
                    val kept = figures + occupied(view, first.scene)
                    val wall = GiftStage.choose(view, self, cells, kept, SCREEN_LEFT,
                        pieces.filter { it.board == null }, reservedKeys, layout(), reasons, sees = sees)
                    if (wall != null) {
                        scene = wall
                        slot = first
                        path = "board first"
                    } else {
                        scene = first.scene
                        path = "board alone"
                    }
                }
            }
        }
        // Logs the rejection reasons and leaves `failedInputs` set by the caller.
        if (scene == null) {
            LOBBY_LOGGER.info("No gift spot near {} among {} cells, rejected {}", home, cells.size, reasons)
            return false
        }
        val cell = scene.cell
        val piece = scene.piece
        val tree = piece.tree
        val model = tree?.let { owners[it] }
        val pos = BlockPos(cell.x, cell.y, cell.z)
        val floor = cell.floor
        val x = cell.x + 0.5
        val z = cell.z + 0.5
        // The pile gets the model count, the seed and the piece's slot count.
        val spot = Placed(level, pos, x, floor, z, view, camera.x, camera.z, piece, GiftPile(models.size, seed, piece.offsets.size), seed, festive)
        if (piece.tree != null && model != null) {
            val yaw = facing(x, z, camera.x, camera.z)
            // The tree faces the camera and is the only prop without a seat.
            spot.tree = Prop(null, model, spawn(level, model, x, floor, z, yaw), x, floor, z, yaw, null, model.shape.half)
        }
        placed = spot
        piece.board?.let { board ->
            // Boards on either side turn toward the tree.
            val mirror = if (board.lateral > 0) -BOARD_TURN else BOARD_TURN
            val center = GiftStage.spot(view, x, z, GiftOffset(board.toward, board.lateral, 0.0))
            val boardX = center.first.toDouble()
            val boardZ = center.second.toDouble()
            // The board stands on its own column's floor when that is flush with the tree's, else
            // on the tree's floor.
            val boardFloor = floorOf(level, BlockPos(Math.floor(boardX).toInt(), pos.y, Math.floor(boardZ).toInt()))
                ?.takeIf { abs(it - floor) < FLUSH } ?: floor
            LobbyAdvent.place(level, boardX, boardFloor, boardZ, facing(boardX, boardZ, camera.x, camera.z) + mirror, board.scale)
        }
        slot?.let { chosen ->
            val boardYaw = if (chosen.scene.piece.tree != null) BOARD_TURN else 0f
            val boardX = chosen.scene.cell.x + 0.5
            val boardZ = chosen.scene.cell.z + 0.5
            LobbyAdvent.place(level, boardX, chosen.scene.cell.floor, boardZ, facing(boardX, boardZ, camera.x, camera.z) + boardYaw, chosen.scene.piece.board?.scale ?: 1.0)
        }
        // These screen boxes are what `covers` checks against the settled panels.
        spot.screen = GiftStage.boxes(view, scene) + slot?.let { GiftStage.boxes(view, it.scene) }.orEmpty()
        clearCover(level, spot, view, scene)
        slot?.let { clearCover(level, spot, view, it.scene) }
        // Other avatar slots crowded by what was placed are reserved, with the claimed one.
        val dressed = occupied(view, scene) + slot?.let { occupied(view, it.scene) }.orEmpty()
        // The claimed slot plus every other slot within a figure's half plus `SLOT_CLEARANCE` on
        // both axes of anything placed, listed once each.
        reserved = (listOfNotNull(claim) + (stage.slots + stage.background).filter { candidate -> candidate !== local.rest && dressed.any { abs(it.x - candidate.pos.x) < it.half + SLOT_CLEARANCE && abs(it.z - candidate.pos.z) < it.half + SLOT_CLEARANCE } }).distinct()
        // Forced and initial: every seat is placed without puffs.
        sync(spot, true, true)
        sparkle.reset()
        // Scale 0 marks no tree in the log.
        val trunk = model?.scale ?: 0f
        LOBBY_LOGGER.info("Gift set piece at {} on floor {} via {}: tree scale {}, board {}, slot {}, {} slots, {} gifts, rejected {}", pos, floor, path, trunk, piece.board != null || slot != null, claim?.pos, piece.offsets.size, spot.gifts.size, reasons)
        return true
    }

    /** A board alone on a free cell, tried strictly before loosely and from the largest scale down. */
    private fun beside(
        view: GiftView, self: GiftFigure, cells: List<GiftCell>, props: List<GiftFigure>, reserved: Set<Long>,
        stand: AdventFootprint, radius: Double, height: Double, reasons: GiftReasons,
        sees: (Double, Double, Double) -> Boolean
    ): GiftSlotScene? {
        // Strict cells come before loose ones, and larger boards before smaller; slot -1 marks a
        // result tied to no avatar slot.
        for (freeWall in booleanArrayOf(false, true)) for (shrink in BOARD_SCALES) {
            val board = GiftBoard(0.0, 0.0, stand.half * shrink, stand.depth * shrink, stand.height * shrink, shrink)
            val piece = GiftPiece(null, emptyList(), radius, height, board = board)
            GiftStage.choose(view, self, cells, props, SCREEN_LEFT, listOf(piece), reserved, layout(), reasons, false, freeWall, sees)?.let { return GiftSlotScene(-1, it) }
        }
        return null
    }

    /** Figures for everything [scene] puts down: tree, board and gifts. */
    private fun occupied(view: GiftView, scene: GiftScene): List<GiftFigure> {
        // Tree and board use their own sizes; every gift slot uses the piece's common radius and
        // height.
        val x = scene.cell.x + 0.5
        val z = scene.cell.z + 0.5
        val floor = scene.cell.floor
        val piece = scene.piece
        val figures = ArrayList<GiftFigure>(piece.offsets.size + 1)
        piece.tree?.let { figures += GiftFigure(x, floor, z, it.round, it.height) }
        piece.board?.let { board ->
            val center = GiftStage.spot(view, x, z, GiftOffset(board.toward, board.lateral, 0.0))
            figures += GiftFigure(center.first.toDouble(), floor, center.second.toDouble(), board.half, board.height)
        }
        for (offset in piece.offsets) {
            val spot = GiftStage.spot(view, x, z, offset)
            figures += GiftFigure(spot.first.toDouble(), floor, spot.second.toDouble(), piece.radius, piece.height)
        }
        return figures
    }

    /** Standable cells within [REACH] of home, one per column: level first, then one below, then one above. */
    private fun scan(level: ClientLevel, stage: LobbyStage, home: BlockPos): List<GiftCell> = buildList {
        // Only the first standable height in `RISES` per column is kept.
        for (dx in -REACH..REACH) for (dz in -REACH..REACH) {
            if (dx == 0 && dz == 0) continue
            // Columns holding a lantern are skipped.
            if (stage.lanterns.any { it.x == home.x + dx && it.z == home.z + dz }) continue
            for (y in RISES) {
                val cell = home.offset(dx, y, dz)
                val floor = floorOf(level, cell) ?: continue
                val around = DoubleArray(NEIGHBOURS.size) { i -> surfaceOf(level, cell.offset(NEIGHBOURS[i].first, 0, NEIGHBOURS[i].second)) }
                // Each cell records its floor, how sunk it is against its neighbours, and its
                // headroom.
                add(GiftCell(cell.x, cell.y, cell.z, floor, GiftSpot.sunk(floor, around), room(level, cell, floor)))
                break
            }
        }
    }

    /** Reseats the pile against [doors]; changes after the first sync puff. */
    private fun sync(spot: Placed, force: Boolean, initial: Boolean = false) {
        // Without [force], an unchanged door list leaves the pile alone.
        val open = doors
        if (!force && open == spot.doors) return
        spot.doors = open
        val change = spot.pile.sync(open)
        // The glow is still refreshed, since a seat's readiness can change without any seat
        // moving.
        if (change.added.isEmpty() && change.removed.isEmpty()) {
            glowing(spot)
            return
        }
        for (cut in change.removed) spot.gifts.firstOrNull { it.seat === cut }?.let { unseat(spot, it, !initial) }
        // New seats are placed in slot order; puffs are skipped on the first sync.
        for (grown in change.added.sortedBy { it.slot }) placeSeat(spot, grown, !initial)
        // Gifts first, then the tree.
        spot.targets.apply {
            clear()
            addAll(spot.gifts)
            spot.tree?.let { add(it) }
        }
        glowing(spot)
    }

    /**
     * Spawns the gift for [seat] at its slot, on the flush floor beneath it or the spot's floor,
     * lifted onto the tree skirt when under it; a variant or slot out of range is skipped.
     */
    private fun placeSeat(spot: Placed, seat: GiftSeat, puff: Boolean) {
        val model = gifts.getOrNull(seat.variant) ?: return
        val level = spot.level
        val radius = model.shape.spread
        val offset = spot.piece.offsets.getOrNull(seat.slot) ?: return
        val pair = GiftStage.spot(spot.view, spot.x, spot.z, offset)
        val x = pair.first.toDouble()
        val z = pair.second.toDouble()
        val standing = standing(spot, offset)
        val floor = (standing ?: spot.y) + draped(spot, offset, radius)
        val yaw = facing(x, z, spot.cameraX, spot.cameraZ) + offset.yaw.toFloat()
        val prop = Prop(seat, model, spawn(level, model, x, floor, z, yaw), x, floor, z, yaw, offset, radius)
        spot.gifts.add(prop)
        // The puff rises from the gift's mid-height.
        if (puff) puff(level, x, floor + model.shape.height / 2.0, z)
    }

    /** Lifts gifts that sit under the tree's skirt onto it. */
    private fun draped(spot: Placed, offset: GiftOffset, radius: Double): Double {
        val tree = spot.tree?.model?.shape ?: return 0.0
        // Example: skirt 0.6 and radius 0.4 lift any offset whose reach is under 0.6 + 0.2 = 0.8.
        return if (tree.skirt > 0 && offset.reach < tree.skirt + radius * FIGURE_HALF) {
            tree.skirtTop
        } else 0.0
    }

    /** The floor under [offset] when it is flush with the spot's. */
    private fun standing(spot: Placed, offset: GiftOffset): Double? {
        // The column is sampled at the spot's own block height.
        val pair = GiftStage.spot(spot.view, spot.x, spot.z, offset)
        val standing = floorOf(spot.level, BlockPos(floor(pair.first.toDouble()).toInt(), spot.pos.y, floor(pair.second.toDouble()).toInt()))
        return standing?.takeIf { abs(it - spot.y) < FLUSH }
    }

    /** Removes the prop and its target; the seat itself is left untouched. */
    private fun unseat(spot: Placed, prop: Prop, puff: Boolean) {
        // Keeps pointer and charge state from holding a removed prop.
        LobbyProps.remove(prop.entity)
        spot.gifts.remove(prop)
        spot.targets.remove(prop)
        if (puff) puff(spot.level, prop.x, prop.y + prop.model.shape.height / 2.0, prop.z)
        if (pointed == prop) leave()
        if (charging == prop) {
            charging = null
            LobbyCelebration.calm()
        }
    }

    /** Frees the seat of a gift that finished leaving and reseats the pile. */
    private fun depart(spot: Placed, prop: Prop) {
        unseat(spot, prop, true)
        prop.seat?.let { seat ->
            seat.pinned = false
            // A proxy gift returns its seat to the pile; a gift opened for its own key claims it.
            // The forced sync then reseats.
            if (prop.proxy) spot.pile.release(seat) else spot.pile.claim(seat)
        }
        sync(spot, true)
    }

    /**
     * Lit: seated for a key whose seat is ready, not open and not leaving.
     */
    private fun lit(prop: Prop): Boolean = prop.leave == 0 && prop !== opened && prop.seat?.takeIf { it.key != null }?.ready == true

    /** Lit while a gift is open or any gift is lit, dark otherwise. */
    private fun glowing(spot: Placed) {
        val shouldGlow = if (opened == null) spot.gifts.any(::lit) else true
        val current = spot.glow
        if (shouldGlow && current == null) {
            // `light` can return null when no height suits, and then the next call tries again.
            spot.glow = light(spot.level, spot.pos)
        } else if (!shouldGlow && current != null) {
            spot.glow = null
            // The remembered block goes back before lighting is refreshed.
            spot.level.setBlock(current.first, current.second, FLAGS)
            refresh(spot.level, current.first)
        }
    }

    /** Puts the light block back if something cleared it. */
    private fun keep(spot: Placed) {
        val level = spot.level
        // Runs every tick, so a light block that became air is put back.
        spot.glow?.let { (at, _) -> keepGlow(level, at) }
    }

    private fun animate(spot: Placed) {
        glowing(spot)
        // Iterates a copy, since `depart` removes gifts from the list.
        for (prop in spot.gifts.toList()) {
            // The peek countdown returns a gift to idle only if nothing else owns its pose.
            if (prop.peek > 0 && --prop.peek == 0 && prop !== opened && prop !== charging && prop.leave == 0) {
                prop.entity.play(IDLE)
            }
            // A closed gift departs once its leave countdown ends.
            if (prop.leave > 0 && --prop.leave == 0) depart(spot, prop)
        }
        spot.tree?.let { tree ->
            if (spot.cheer > 0 && --spot.cheer == 0) tree.entity.play(IDLE)
        }
    }

    private fun figure(pos: Vec3) = GiftFigure(pos.x, pos.y, pos.z, FIGURE_HALF, FIGURE_HEIGHT)
    /**
     * Yaw that points toward the camera: a camera straight along +z gives 0°.
     */
    private fun facing(x: Double, z: Double, cameraX: Double, cameraZ: Double): Float =
        Math.toDegrees(atan2(-(cameraX - x), cameraZ - z)).toFloat()

    /**
     * Rotates a model-local point by the prop's yaw: at yaw 90°, local x shifts world z and local
     * z shifts world x.
     */
    private fun point(prop: Prop, at: GiftPoint): Vec3 {
        val yaw = Math.toRadians(prop.yaw.toDouble())
        val sin = sin(yaw)
        val cos = cos(yaw)
        return Vec3(prop.x + at.x * cos + at.z * sin, prop.y + at.y, prop.z + at.x * sin - at.z * cos)
    }

    private fun lid(prop: Prop): Vec3 = point(prop, prop.model.shape.lid)
    private fun tip(prop: Prop): Vec3 = point(prop, prop.model.shape.tip)

    /**
     * Projects the eight corners of the prop's box to fill its screen box: bit 1 picks x, bit 2
     * picks y, bit 4 picks z.
     */
    private fun frame(projector: LobbyScene.Projector, eye: Vec3, look: Vec3, prop: Prop) {
        val shape = prop.model.shape
        val yaw = Math.toRadians(prop.yaw.toDouble())
        val sin = sin(yaw)
        val cos = cos(yaw)
        prop.box.clear()
        for (bit in 0 until 8) {
            val x = if (bit and 1 == 0) -shape.halfX else shape.halfX
            val z = if (bit and 4 == 0) -shape.halfZ else shape.halfZ
            val y = if (bit and 2 == 0) 0.0 else shape.height
            projector.project(prop.x + x * cos + z * sin, prop.y + y, prop.z + x * sin - z * cos)
            prop.box.include(projector.x, projector.y)
        }
        // Depth is measured at the prop's mid-height.
        prop.depth = (prop.x - eye.x) * look.x + (prop.y + shape.height / 2.0 - eye.y) * look.y +
            (prop.z - eye.z) * look.z
    }

    /** The standing height at [pos]: on snow, or on a full-height floor under air or thin cover. */
    private fun floorOf(level: ClientLevel, pos: BlockPos): Double? {
        val state = level.getBlockState(pos)
        if (!state.fluidState.isEmpty) return null
        val head = pos.above()
        if (!level.getBlockState(head).getCollisionShape(level, head).isEmpty || !level.getFluidState(head).isEmpty) return null
        val shape = state.getCollisionShape(level, pos)
        // Snow layers are stood on at their own top instead of on the block below.
        if (state.`is`(Blocks.SNOW) && !shape.isEmpty) return pos.y + shape.max(Direction.Axis.Y)
        if (!state.isAir && !cover(level, pos, state)) return null
        val solid = pos.below()
        val rest = level.getBlockState(solid).getCollisionShape(level, solid)
        if (rest.isEmpty || !level.getFluidState(solid).isEmpty) return null
        val high = rest.max(Direction.Axis.Y)
        return (solid.y + high).takeIf { high >= FLOOR_MIN && high <= 1.0 }
    }

    /** Clears replaceable blocks over the scene's footprint, remembering them for [restore]. */
    private fun clearCover(level: ClientLevel, spot: Placed, view: GiftView, scene: GiftScene) {
        val targetX = scene.cell.x + 0.5
        val targetZ = scene.cell.z + 0.5
        val piece = scene.piece
        val columns = LinkedHashSet<Long>()
        // Marks each block column touched by a square of half width [radius] around the point.
        fun area(x: Double, z: Double, radius: Double) {
            for (bx in floor(x - radius).toInt()..floor(x + radius).toInt()) {
                for (bz in floor(z - radius).toInt()..floor(z + radius).toInt()) columns += GiftStage.key(bx, bz)
            }
        }
        piece.tree?.let { area(targetX, targetZ, it.round) }
        for (offset in piece.offsets) {
            val spot = GiftStage.spot(view, targetX, targetZ, offset)
            area(spot.first.toDouble(), spot.second.toDouble(), piece.radius)
        }
        piece.board?.let { board ->
            var toward = board.toward - board.depth
            while (toward <= board.toward + board.depth + COVER_APRON) {
                var lateral = board.lateral - board.half
                while (lateral <= board.lateral + board.half) {
                    val pair = GiftStage.spot(view, targetX, targetZ, GiftOffset(toward, lateral, 0.0))
                    columns += GiftStage.key(floor(pair.first.toDouble()).toInt(), floor(pair.second.toDouble()).toInt())
                    lateral += COVER_STEP
                }
                toward += COVER_STEP
            }
        }
        for (column in columns) {
            // Each key is read back as x from its high 32 bits and z from its low 32 bits.
            val x = (column shr 32).toInt()
            val z = column.toInt()
            for (height in 0..COVER_HEIGHT) {
                val pos = BlockPos(x, scene.cell.y + height, z)
                val state = level.getBlockState(pos)
                // Air, fluids, blocks that cannot be replaced and snow stay as they are.
                if (state.isAir || !state.fluidState.isEmpty || !state.canBeReplaced() || state.`is`(Blocks.SNOW)) continue
                spot.cleared.add(pos to state)
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), FLAGS)
                refresh(level, pos)
            }
        }
    }

    /**
     * Thin cover: replaceable blocks, or blocks with no collision or a very low top; fluids and
     * block entities never count.
     */
    private fun cover(level: ClientLevel, pos: BlockPos, state: BlockState): Boolean {
        if (state.isAir || !state.fluidState.isEmpty || entity(state)) return false
        if (state.canBeReplaced()) return true
        val shape = state.getCollisionShape(level, pos)
        return shape.isEmpty || shape.max(Direction.Axis.Y) <= COVER_TOP
    }

    /**
     * Headroom from the floor to the first colliding block above: floor 65.0 with the first solid
     * at y 67 gives 2.0.
     */
    private fun room(level: ClientLevel, cell: BlockPos, floor: Double): Double {
        for (y in 1..MAX_ROOM) {
            val above = cell.above(y)
            if (!level.getBlockState(above).getCollisionShape(level, above).isEmpty) return above.y - floor
        }
        return Double.MAX_VALUE
    }

    /**
     * The top of the neighbour's collision, or of the block below it, or that block's base when
     * both are empty.
     */
    private fun surfaceOf(level: ClientLevel, neighbour: BlockPos): Double {
        val shape = level.getBlockState(neighbour).getCollisionShape(level, neighbour)
        if (!shape.isEmpty) return neighbour.y + shape.max(Direction.Axis.Y)
        val below = neighbour.below()
        val under = level.getBlockState(below).getCollisionShape(level, below)
        return if (under.isEmpty) below.y.toDouble() else below.y + under.max(Direction.Axis.Y)
    }

    private fun seen(level: ClientLevel, eye: Vec3, point: Vec3): Boolean =
        LobbyStage.reach(level, eye, point) >= eye.distanceTo(point) - SIGHT_SLACK

    private fun visible(level: ClientLevel, eye: Vec3, spot: Placed): Boolean = seen(level, eye, Vec3(spot.x, spot.y + SIGHT_LIFT, spot.z))

    /** Plays the peek on a hovered gift, rationed by [PEEK_GAP_NANOS]. */
    private fun peek(prop: Prop) {
        // Open, charging, leaving or peeking gifts, and reduced motion, get no peek.
        if (prop === opened || prop === charging || prop.leave > 0 || Motion.reduced || prop.peek > 0) return
        val now = System.nanoTime()
        if (prop.peekedNanos != 0L && now - prop.peekedNanos < PEEK_GAP_NANOS) return
        prop.peekedNanos = now
        prop.peek = prop.model.ticks(PEEK, PEEK_TICKS)
        prop.entity.play(PEEK)
    }

    /** Sparks from one lit gift at a time, either at its bow or along its rim. */
    private fun twinkle(spot: Placed) {
        if (!LobbyScene.particlesAllowed()) {
            sparkle.reset()
            return
        }
        // Nothing lit, or particles disabled, resets the sparkle timing.
        val shining = spot.gifts.filter(::lit)
        if (shining.isEmpty()) {
            sparkle.reset()
            return
        }
        if (!sparkle.due(Motion.reduced)) return
        val prop = shining[spot.turn++ % shining.size]
        val shape = prop.model.shape
        val lift = Random.nextDouble(SPARK_LIFT_MIN, SPARK_LIFT_MAX)
        if (Random.nextDouble() < BOW_SHARE) {
            val knot = tip(prop)
            val angle = Random.nextDouble(0.0, Math.PI * 2)
            val reach = Random.nextDouble(0.0, BOW_REACH)
            spark(
                spot.level,
                knot.x + cos(angle) * reach,
                knot.y,
                knot.z + sin(angle) * reach,
                Random.nextDouble(-SPARK_DRIFT, SPARK_DRIFT),
                lift,
                Random.nextDouble(-SPARK_DRIFT, SPARK_DRIFT)
            )
        } else {
            // Picks a point on a square rim around the gift; each spark is pushed outward in
            // proportion to its side.
            val rim = shape.half + RIM_OUT
            val along = Random.nextDouble(-rim, rim)
            val edge = if (Random.nextBoolean()) rim else -rim
            val horizontal = Random.nextBoolean()
            val dx = if (horizontal) edge else along
            val dz = if (horizontal) along else edge
            spark(
                spot.level,
                prop.x + dx,
                prop.y + shape.height * RIM_SHARE,
                prop.z + dz,
                dx / rim * SPARK_PUSH + Random.nextDouble(-SPARK_DRIFT, SPARK_DRIFT),
                lift,
                dz / rim * SPARK_PUSH + Random.nextDouble(-SPARK_DRIFT, SPARK_DRIFT)
            )
        }
    }

    /** A small poof where a gift appears or leaves. */
    private fun puff(level: ClientLevel, x: Double, y: Double, z: Double) {
        if (LobbyAdvent.focused) return
        if (!LobbyScene.particlesAllowed()) return
        for (ignored in 0 until if (Motion.reduced) REDUCED_PUFFS else PUFFS) smoke(
            level,
            x + Random.nextDouble(-PUFF_SPREAD, PUFF_SPREAD),
            y + Random.nextDouble(-PUFF_SPREAD, PUFF_SPREAD),
            z + Random.nextDouble(-PUFF_SPREAD, PUFF_SPREAD),
            Random.nextDouble(-PUFF_DRIFT, PUFF_DRIFT),
            Random.nextDouble(0.0, PUFF_LIFT),
            Random.nextDouble(-PUFF_DRIFT, PUFF_DRIFT)
        )
    }

    /**
     * Removes the props, puts the glow block and the cleared blocks back, then drops all state and
     * clears `tried` so placement can run again.
     */
    private fun restore(spot: Placed) {
        val level = spot.level
        spot.tree?.let { LobbyProps.remove(it.entity) }
        for (prop in spot.gifts) LobbyProps.remove(prop.entity)
        val glow = spot.glow
        glow?.let { (at, previous) -> level.setBlock(at, previous, FLAGS) }
        glow?.let { (at, _) -> refresh(level, at) }
        for ((at, state) in spot.cleared) {
            level.setBlock(at, state, FLAGS)
            refresh(level, at)
        }
        spot.cleared.clear()
        // Calms a running anticipation before the state is dropped.
        if (charging != null) LobbyCelebration.calm()
        LobbyAdvent.forget()
        drop()
        tried = null
    }

    /**
     * Resets the scene and all pointer, open and UI state to empty, leaving `tried` to the caller.
     */
    private fun drop() {
        placed = null
        if (reserved.isNotEmpty()) reserved = emptyList()
        clear = false
        framed = false
        latch.reset()
        sparkle.reset()
        opened = null
        charging = null
        pointed = null
        gaze = null
        openedNanos = 0L
        if (isOpen) isOpen = false
        if (hovered != null) hovered = null
        if (anchor != null) anchor = null
    }

    private fun entity(state: BlockState): Boolean = state.hasBlockEntity()
    private fun aspect(): Double {
        val window = Minecraft.getInstance().window
        // A zero window height is treated as 1 to avoid division by zero.
        return window.width.toDouble() / window.height.coerceAtLeast(1)
    }

    /** Window width and height packed into one key. */
    private fun windowKey(): Long {
        val window = Minecraft.getInstance().window
        // Width in the high 32 bits, height in the low.
        return (window.width.toLong() shl 32) or window.height.toLong()
    }

    /** Takes the home layout once the panels hold still for [STEADY_TICKS] ticks; a resize drops it. */
    private fun settle() {
        // The first tick only records the size; a later resize sets `redo` and discards the
        // layout.
        val key = windowKey()
        if (key != window) {
            if (window != 0L) redo = true
            window = key
            homePanels = null
            steady = 0
        }
        val panels = LobbyGlass.laidOut()
        if (home && panels.isNotEmpty()) {
            val mark = signature(panels)
            // Any panel movement restarts the steady count.
            if (mark != lastShown) {
                lastShown = mark
                steady = 0
                return
            }
            steady += 1
            // The layout is taken once, on the exact tick the count reaches `STEADY_TICKS`.
            if (steady == STEADY_TICKS) {
                val converged = panels()
                homePanels = converged
                homeMark = mark
                // A scene placed too early, or one that overlaps the settled panels, is taken down
                // to be placed again.
                if (redo || covers(converged)) {
                    redo = false
                    placed?.let(::restore)
                }
            }
        } else steady = 0
    }

    /** What a placement depends on; a change allows a retry. */
    private fun inputs(avatars: List<LobbyAvatar>): List<Any?> = listOf(homeMark, festive, window, avatars.map { LobbyCompat.blockAt(it.rest.pos) })
    /**
     * Example: a center x of 0.5 becomes 200.
     */
    private fun signature(panels: List<LobbyGlass.Panel>): List<Int> =
        panels.flatMap { listOf(it.centerX, it.centerY, it.halfWidth, it.halfHeight) }.map { (it * SIGNATURE_GRAIN).roundToInt() }

    /** Whether the placed scene's screen boxes overlap any of [panels]. */
    private fun covers(panels: List<GiftBox>): Boolean = placed?.screen?.any { box -> panels.any(box::overlaps) } ?: false

    internal fun cheer() {
        val spot = placed ?: return
        val tree = spot.tree ?: return
        // Reduced motion skips the cheer entirely.
        if (Motion.reduced) return
        tree.entity.play(CHEER)
        spot.cheer = tree.model.ticks(CHEER, CHEER_TICKS)
    }

    /**
     * Maps each panel from top-left 0..1 units to -1..1 screen space with y up, padded on every
     * side.
     */
    private fun panels(): List<GiftBox> {
        val panels = LobbyGlass.laidOut()
        // Without panels, [GiftStage.PLAY] stands in.
        if (panels.isEmpty()) return listOf(GiftStage.PLAY)
        // Example: center x 0.5 and half width 0.25 span -0.54 to 0.54.
        return panels.map { panel ->
            GiftBox().apply {
                include(
                    (panel.centerX - panel.halfWidth) * 2.0 - 1.0 - PANEL_PAD,
                    1.0 - (panel.centerY + panel.halfHeight) * 2.0 - PANEL_PAD
                )
                include(
                    (panel.centerX + panel.halfWidth) * 2.0 - 1.0 + PANEL_PAD,
                    1.0 - (panel.centerY - panel.halfHeight) * 2.0 + PANEL_PAD
                )
            }
        }
    }

    /**
     * Lights the block `GiftGlow.rise` picks above [pos] and returns it with its old state; with
     * no rise, nothing changes.
     */
    private fun light(level: ClientLevel, pos: BlockPos): Pair<BlockPos, BlockState>? {
        val rise = GiftGlow.rise(level.getBlockState(pos.above()).isAir, level.getBlockState(pos).isAir) ?: return null
        val at = pos.above(rise)
        val before = level.getBlockState(at)
        level.setBlock(at, light(), FLAGS)
        refresh(level, at)
        return at to before
    }

    private fun keepGlow(level: ClientLevel, at: BlockPos) {
        // Only air is refilled, so a block placed there meanwhile stays.
        if (!level.getBlockState(at).isAir) return
        level.setBlock(at, light(), FLAGS)
        refresh(level, at)
    }

    private fun light(): BlockState = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, GLOW_LEVEL)

    /**
     * Relights the block, drains pending light updates and marks the surrounding sections for
     * rerendering.
     */
    private fun refresh(level: ClientLevel, at: BlockPos) {
        level.lightEngine.checkBlock(at)
        LobbyCompat.drainLight(level)
        level.setSectionDirtyWithNeighbors(SectionPos.blockToSectionCoord(at.x), SectionPos.blockToSectionCoord(at.y), SectionPos.blockToSectionCoord(at.z))
        LOBBY_LOGGER.debug("Gift glow at {} reads block light {}", at, level.getBrightness(LightLayer.BLOCK, at))
    }

    private fun spark(level: ClientLevel, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) =
        level.addAlwaysVisibleParticle(ParticleTypes.END_ROD, x, y, z, vx, vy, vz)

    private fun smoke(level: ClientLevel, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double) =
        level.addAlwaysVisibleParticle(ParticleTypes.POOF, x, y, z, vx, vy, vz)

    internal fun sound(open: Boolean) {
        // Opening plays a page turn, closing a book put-down, both as UI sounds.
        val event = if (open) SoundEvents.BOOK_PAGE_TURN else SoundEvents.BOOK_PUT
        Minecraft.getInstance().soundManager.play(SimpleSoundInstance.forUI(event, if (open) OPEN_PITCH else CLOSE_PITCH, VOLUME))
    }

    /**
     * One placed scene: where and how it was chosen, the props it spawned, and the blocks it
     * changed.
     */
    private class Placed(
        val level: ClientLevel,
        val pos: BlockPos,
        val x: Double,
        val y: Double,
        val z: Double,
        val view: GiftView,
        val cameraX: Double,
        val cameraZ: Double,
        val piece: GiftPiece,
        val pile: GiftPile,
        val seed: Long,
        val festive: Boolean,
    ) {
        var tree: Prop? = null
        val gifts = ArrayList<Prop>()
        val targets = ArrayList<GiftTarget>()
        /**
         * Null until the first sync, so any door list counts as a change.
         */
        var doors: List<GiftDoor>? = null
        /**
         * The light block's position and the state it replaced.
         */
        var glow: Pair<BlockPos, BlockState>? = null
        val cleared = ArrayList<Pair<BlockPos, BlockState>>()
        /**
         * Ticks left in the tree's cheer, and the rotating index for `twinkle`.
         */
        var cheer = 0
        var turn = 0
        var screen: List<GiftBox> = emptyList()
    }

    /**
     * A spawned tree or gift; the tree has no seat and no offset. `peek` and `leave` are tick
     * countdowns, and `proxy` marks a gift opened for another key.
     */
    private class Prop(val seat: GiftSeat?, val model: LobbyGift.Model, val entity: LobbyProp, val x: Double, val y: Double, val z: Double, val yaw: Float, val offset: GiftOffset?, val radius: Double) : GiftTarget(seat?.key, seat != null) {
        var peek = 0
        var peekedNanos = 0L
        var leave = 0
        var proxy = false
    }

    private class Model(val prop: PropModel, val geometry: PropGeometry, val texture: Identifier, val shape: GiftShape, val scale: Float = 1f) {
        /**
         * The animation's length in ticks for [state], or [fallback] when the prop model does not
         * know it.
         */
        fun ticks(state: String, fallback: Int): Int = prop.ticks(state, fallback)
    }
}
