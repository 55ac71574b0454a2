/*
 * Loads the advent board once from bundled resources and turns it into a prop model, with one
 * swing variable per door and one marker channel per door. place then spawns that model as a lobby
 * prop. tick runs with the level; it checks line of sight and sets tints, markers, labels and
 * sparks. sight runs each frame; it swings the doors, writes label corners, rebuilds the click
 * targets and decides framing. The hover, charge and open calls read the targets that sight built.
 * All per-board state lives in one Placed value, so forget drops it in a single step, and place
 * must come before the other calls do anything.
 */
package org.melmevik.polyplus.client.lobby

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.class_2398
import net.minecraft.class_243
import net.minecraft.class_2960
import net.minecraft.class_638
import org.joml.Vector3f
import org.melmevik.design.ui.a11y.Motion
import org.melmevik.polyplus.client.events.SlotKey
import org.melmevik.polyplus.client.utils.PlusRendererNatives

object LobbyAdvent {
    /**
     * stream prepends ROOT to each file name, so every resource is read from this classpath
     * folder. TEXTURE is the path inside the "polyplus" namespace for the texture identifier.
     */
    private const val ROOT = "/assets/polyplus/lobby/advent/board/"
    private const val TEXTURE = "lobby/advent/board/board.png"

    /**
     * The only animation state passed to PropModel.load.
     */
    private val STATES: List<String> = listOf("idle")

    /** Model units per block. */
    private const val PIXELS = 16.0
    /**
     * Tint applied to a missed door that has not been opened on this board. Passing 0 instead is
     * how tick clears the tint.
     */
    private const val MISSED_TINT = -9803158

    /** Spark velocity ranges. */
    private const val SPARK_DRIFT = 0.006
    /**
     * Vertical speed is drawn between these two values, so every spark rises.
     */
    private const val SPARK_LIFT_MIN = 0.012
    private const val SPARK_LIFT_MAX = 0.030

    /** One ring spark in this many is skipped. */
    private const val RING_SHARE = 4

    /**
     * The built prop, its texture identifier and the parsed board shape, produced together by
     * load.
     */
    private class Model(val prop: PropModel, val texture: class_2960, val shape: AdventBoardShape)
    /**
     * lazy caches a null result as well, so after a failed load every caller keeps returning early
     * without retrying.
     */
    private val model: Model? by lazy { load() }

    /**
     * byDay spots a change by identity, so an update must assign a new list.
     */
    @Volatile
    internal var doors: List<BoardDoor> = emptyList()

    /** Whether [shot] frames the board. */
    @Volatile
    var focused: Boolean = false

    /** The door traced by the ring sparkle. */
    @Volatile
    internal var selected: SlotKey? = null
        /**
         * Read by twinkle on each tick to choose the door that gets the ring.
         */
        internal set

    /** Every door's cubby projects onto the screen. */
    var framed: Boolean by mutableStateOf(false)
        /**
         * Like the other state below, writes are skipped when the value would not change.
         */
        internal set

    internal var tags: Map<SlotKey, GiftAnchor> by mutableStateOf(emptyMap())
        internal set

    internal var hovered: SlotKey? by mutableStateOf(null)
        internal set

    var isOpen by mutableStateOf(false)
        internal set

    /** The door being held down; it wobbles in [sight]. */
    private var charging: SlotKey? = null

    /**
     * Null until place; forget sets it back to null.
     */
    private var placed: Placed? = null
    /**
     * Two separate pacers: sparkle for doors that are ready, ring for the selected door.
     */
    private val sparkle = GiftSparkle()
    private val ring = GiftSparkle()

    /** Whether a board is placed. */
    var present by mutableStateOf(false)
        private set

    private class Placed(
        val level: class_638,
        val entity: LobbyProp,
        val x: Double,
        val y: Double,
        val z: Double,
        val yaw: Float,
        val scale: Double,
    ) {
        /** One target per door bone, reused while its key stays the same. */
        val doorTargets: HashMap<String, DoorTarget> = HashMap()

        /** Scratch corners for a door face. */
        val corners: List<Vector3f> = List(4) { Vector3f() }

        /** Scratch point for a door's cubby. */
        val mid = Vector3f()

        /** One motion per door bone. */
        val motions: HashMap<String, AdventMotion> = HashMap()

        /** Each door's swing from the last [sight]. */
        val swings: HashMap<String, Double> = HashMap()

        /** Rebuilt by [sight]. */
        val targets: ArrayList<DoorTarget> = ArrayList()

        /** Door bones opened on this board. */
        val opened: HashSet<String> = HashSet()

        /** Day number and task count labels, per door bone. */
        val days: HashMap<String, PropLabel> = HashMap()
        /**
         * Task-count labels; a door's entry is removed whenever it has no count to show.
         */
        val notes: HashMap<String, PropLabel> = HashMap()

        /** Scratch corners for a label. */
        val labelCorners: List<Vector3f> = List(4) { Vector3f() }

        /** Event of the current doors; a new one resets the opened doors. */
        var event: Int? = null
        /**
         * Written by sight on each frame; target and twinkle do nothing while it is false.
         */
        var visible: Boolean = false

        /** Nothing blocks the line from the eye to the board. */
        var clear: Boolean = false
        /**
         * Round-robin counter over the lit doors. With 3 lit doors, turns 0, 1, 2, 3 spark doors
         * 0, 1, 2, 0.
         */
        var turn: Int = 0
    }

    /**
     * Pairs the slot key with the door shape, so a target can be kept while its key stays the
     * same.
     */
    private class DoorTarget(key: SlotKey, val door: AdventDoorShape) : GiftTarget(key, true)

    /** Slack allowed when checking the line of sight to the board. */
    private const val SIGHT_SLACK = 0.5

    /** Share of the board's height at which the camera aims. */
    private const val FOCUS_CENTRE = 0.55

    /** Share of the board's height that the shot has to fit. */
    private const val FOCUS_HEIGHT_SHARE = 1.12

    /**
     * Same lookup as hover, but it leaves hovered untouched.
     */
    internal fun hit(x: Double, y: Double): SlotKey? = target(x, y)?.key

    /** Updates [hovered] from the target under the pointer. */
    internal fun hover(x: Double, y: Double): SlotKey? {
        // Null when the board is hidden or nothing is under the pointer, which clears the hover.
        val under = target(x, y)?.key
        if (under != hovered) hovered = under
        return under
    }

    fun leave() {
        if (hovered != null) hovered = null
    }

    /** Starts the anticipation effect at the door's cubby. */
    internal fun charge(key: SlotKey) {
        // Returns quietly without a board, or when the key matches no door in the loaded shape.
        val spot = placed ?: return
        val door = door(key) ?: return
        // Set before the effect starts, so sight shakes this door from the next frame.
        charging = key
        val cubby = model?.shape?.cubby(door) ?: return
        LobbyCelebration.anticipate(world(spot, cubby))
    }

    fun release() {
        // Only an active charge calls calm, so repeated releases calm just once.
        if (charging == null) return
        charging = null
        LobbyCelebration.calm()
    }

    /** Opens the door for [key] and celebrates. */
    internal fun open(key: SlotKey): Boolean {
        // Returns false without a board, a model or a matching door; otherwise it always returns
        // true.
        val spot = placed ?: return false
        val shape = model?.shape ?: return false
        val door = door(key) ?: return false
        charging = null
        // With the bone already in opened and the motion aimed at 100, sight does not snap it. The
        // swing plays out over 0.7 instead.
        spot.opened.add(door.bone)
        spot.motions.getOrPut(door.bone, ::AdventMotion)
            .aim(100.0, System.nanoTime(), 0.7, !Motion.reduced)
        isOpen = true
        LobbyGift.sound(true)
        LobbyGift.cheer()
        LobbyCelebration.celebrate(world(spot, shape.cubby(door)), LobbyGift.crown())
        return true
    }

    fun close() {
        if (isOpen) isOpen = false
    }

    /** Size of the board, or null before it has loaded. */
    internal fun footprint(): AdventFootprint? = model?.shape?.shape?.let { AdventFootprint(it.halfX, it.halfZ, it.height) }

    /**
     * Does nothing when the model failed to load. An existing board is forgotten first, so at most
     * one is placed.
     */
    internal fun place(level: class_638, x: Double, y: Double, z: Double, yaw: Float, scale: Double = 1.0) {
        val model = this.model ?: return
        forget()
        placed = Placed(
            level, LobbyProps.spawn(model.prop, level, model.texture, x, y, z, yaw, scale.toFloat()),
            x, y, z, yaw, scale,
        )
        present = true
        LOBBY_LOGGER.info("Advent board placed at {}, {}, {} facing {} at scale {}", x, y, z, yaw, scale)
    }

    /** Whether a board has been placed. */
    internal fun shown(): Boolean = placed != null

    /**
     * False when no board is placed at all.
     */
    internal fun lost(): Boolean = placed?.entity?.removed == true

    /**
     * Clears the placed board and every piece of state tied to it, then stops both spark pacers.
     */
    internal fun forget() {
        placed?.let { LobbyProps.remove(it.entity) }
        placed = null
        present = false
        charging = null
        sparkle.reset()
        ring.reset()
        if (framed) framed = false
        if (hovered != null) hovered = null
        if (isOpen) isOpen = false
    }

    internal fun tick(level: class_638, eye: class_243?) {
        val spot = placed ?: return
        // A board from another level is dropped rather than updated.
        if (spot.level !== level) {
            forget()
            return
        }

        // The event comes from the first door. When the doors list is empty it is null, which also
        // counts as a new event.
        val event = doors.firstOrNull()?.key?.eventId
        if (event != spot.event) {
            spot.event = event
            spot.opened.clear()
            spot.motions.clear()
        }

        val shape = model?.shape ?: return

        // clear holds when LobbyStage.reach toward the board centre comes within SIGHT_SLACK of
        // method_1022's value for that centre. A missing eye leaves clear false.
        spot.clear =
            eye != null &&
                LobbyStage.reach(level, eye, centre(spot, shape)) >= eye.method_1022(centre(spot, shape)) - SIGHT_SLACK

        val byDay = byDay()
        val prop = spot.entity.model
        // Each door is tinted and then has its markers and labels set. twinkle comes after, so it
        // sees the opened set as just updated.
        for (door in shape.doors) {
            spot.entity.tint(
                prop.bone(door.bone),
                if (byDay[door.day]?.look == DoorLook.MISSED && door.bone !in spot.opened) MISSED_TINT else 0,
            )
            hide(spot, door, byDay[door.day])
        }

        twinkle(spot, shape, byDay)
    }

    /** Once a frame: swings the doors, places the labels and rebuilds the click targets. */
    internal fun sight(projector: LobbyScene.Projector, eye: class_243, look: class_243) {
        val spot = placed
        val shape = model?.shape
        // Without a board or a model, nothing is framed.
        if (spot == null || shape == null) {
            if (framed) framed = false
            return
        }

        val now = System.nanoTime()
        val byDay = byDay()
        val prop = spot.entity.model
        for (door in shape.doors) {
            val day = byDay[door.day]
            // A door met already open starts open instead of swinging.
            val motion = spot.motions.getOrPut(door.bone) {
                AdventMotion().also { if (day?.look == DoorLook.OPEN) spot.opened.add(door.bone) }
            }

            val open = door.bone in spot.opened || day?.look == DoorLook.OPEN
            // A door that turns OPEN after its motion exists swings open once, over 0.7.
            if (open && door.bone !in spot.opened) {
                spot.opened.add(door.bone)
                motion.aim(100.0, now, 0.7, !Motion.reduced)
            }
            // Open doors snap to 100 unless already aiming there. A hovered closed door peeks to 8
            // unless motion is reduced. Every other door eases back to 0.
            if (open) {
                if (motion.target != 100.0) motion.snap(100.0)
            } else if (day != null && day.key == hovered && !Motion.reduced) {
                motion.aim(8.0, now, 0.25, false)
            } else {
                motion.aim(0.0, now, 0.25, false)
            }

            var angle = motion.angle(now)
            // A held door shakes.
            if (day != null && day.key == charging && !open && !Motion.reduced) {
                // Shakes 2.5 either side at 42 radians per second, about 6.7 swings a second.
                angle += 2.5 * sin(now / 1e9 * 42.0)
            }

            // The targets below and the edge sparks reuse this angle.
            spot.swings[door.bone] = angle
            spot.entity.set(prop.variable(door.bone), door.hinge.degrees(angle))

            spot.days[door.bone]?.let { label(spot, shape, door, door.label, angle, it) }
            val note = door.note
            if (note != null) spot.notes[door.bone]?.let { label(spot, shape, door, note, angle, it) }
        }

        // The board counts as in front when the offset to a point 1 above its base has a positive
        // dot product with look. It must also have a clear line of sight, the gift must be ready,
        // and its floored block must not be unrevealed.
        spot.visible =
            (spot.x - eye.field_1352) * look.field_1352 + (spot.y + 1.0 - eye.field_1351) * look.field_1351 +
                (spot.z - eye.field_1350) * look.field_1350 > 0 &&
                spot.clear &&
                LobbyGift.ready() &&
                !LobbyScene.unrevealed(floor(spot.x).toInt(), floor(spot.z).toInt())
        spot.targets.clear()
        if (!spot.visible) {
            if (framed) framed = false
            return
        }

        // Turns false as soon as any door's cubby projects off screen.
        var sighted = true
        for (door in shape.doors) {
            // Doors with no matching day get no target.
            val day = byDay[door.day] ?: continue
            val angle = spot.swings[door.bone] ?: 0.0
            // The target for a bone is reused while its key is the same; a new key replaces it.
            val target = spot.doorTargets[door.bone]?.takeIf { it.key == day.key } ?: DoorTarget(day.key, door).also {
                spot.doorTargets[door.bone] = it
            }
            // The click box is the projected outline of the door face's four corners at its
            // current swing.
            target.box.clear()
            shape.face(door, angle, spot.corners)
            for (corner in spot.corners) {
                project(projector, spot, corner)
                target.box.include(projector.x, projector.y)
            }
            val mid = shape.cubby(door, spot.mid)
            target.depth = depth(spot, mid, eye, look)
            spot.targets.add(target)

            // The board is framed only while every cubby lands on screen.
            project(projector, spot, mid)
            // A coordinate that is not finite, or lies outside -1 to 1, counts as off screen.
            val offscreen =
                !projector.x.isFinite() || !projector.y.isFinite() ||
                    abs(projector.x) > 1.0 || abs(projector.y) > 1.0
            if (offscreen) sighted = false
        }

        // A board with no targets is never framed, even when no cubby was off screen.
        val nowFramed = sighted && spot.targets.isNotEmpty()
        if (framed != nowFramed) framed = nowFramed
    }

    /** A camera shot that fits the whole board, face on. */
    internal fun shot(view: LobbyEntrance.View): LobbyFraming.Shot? {
        // Null unless the board is focused, placed and loaded.
        if (!focused) return null
        val spot = placed ?: return null
        val shape = model?.shape ?: return null
        // Full width from the half-width. With halfX 8 and scale 1.5, flat is 24.
        val flat = shape.shape.halfX * 2.0 * spot.scale

        val radius = AdventFocus.reach(
            flat,
            shape.shape.height * FOCUS_HEIGHT_SHARE * spot.scale,
            view.tanHalf,
            view.aspect,
            LobbyFraming.panelInset.toDouble(),
        )
        // Null whenever AdventFocus.reach gives a radius that is not finite.
        if (!radius.isFinite()) return null

        // Aims at the same point as centre: with height 2 and scale 1, that is 1.1 above the base.
        val at = class_243(spot.x, spot.y + shape.shape.height * FOCUS_CENTRE * spot.scale, spot.z)
        return LobbyFraming.Shot(at, radius, at)
    }

    /** The target under the pointer, while the board can be seen. */
    private fun target(x: Double, y: Double): GiftTarget? {
        val spot = placed ?: return null
        // No picking while the board is hidden or the gift is not ready.
        if (!spot.visible || !LobbyGift.ready()) return null
        return GiftTargets.pick(spot.targets, x, y)
    }

    private fun door(key: SlotKey): AdventDoorShape? {
        // Null when the key is not in doors, or when the shape has no door for that day.
        val day = doors.firstOrNull { it.key == key }?.day ?: return null
        return model?.shape?.door(day)
    }

    /* Doors keyed by day, rebuilt only when [doors] is replaced. */
    private var dayCache: List<BoardDoor>? = null

    /**
     * Filled by associateBy, so for duplicate days the last door wins.
     */
    private var dayLookup: Map<Int, BoardDoor> = emptyMap()

    private fun byDay(): Map<Int, BoardDoor> {
        val current = doors
        if (current !== dayCache) {
            dayCache = current
            dayLookup = current.associateBy { it.day }
        }
        return dayLookup
    }

    /** Picks the door's shown marker and updates its day and task labels. */
    private fun hide(spot: Placed, door: AdventDoorShape, day: BoardDoor?) {
        val prop = spot.entity
        val opened = door.bone in spot.opened || day?.look == DoorLook.OPEN
        // opened counts a door opened on this board and a door marked OPEN alike.
        val shown = AdventMarkers.shown(door.bone, day?.look, opened)
        // 0 hides every marker; otherwise the 1-based index of the one shown.
        val mark = AdventMarkers.all(door.bone).indexOfFirst { it in shown } + 1
        prop.set(prop.model.variable(AdventMarkers.mark(door.bone)), mark.toFloat())

        val unopened = day?.look == DoorLook.MISSED && door.bone !in spot.opened
        // The day label is the day number. A missed, unopened door gets its own colour; otherwise
        // the door's ink is used.
        swap(spot, spot.days, door.bone, door.day.toString(), if (unopened) -7568264 else door.ink)
        val count = AdventMarkers.count(day?.look, day?.tasks ?: 0, opened)
        // The note label exists only when the door has a note area and a count. Otherwise it is
        // removed from both the map and the prop.
        if (door.note != null && count != null) swap(spot, spot.notes, door.bone, count, -10868198)
        else spot.notes.remove(door.bone)?.let(prop.labels::remove)
    }

    /** Replaces the label only when its text or colour changed, keeping its corners. */
    private fun swap(spot: Placed, labels: HashMap<String, PropLabel>, bone: String, text: String, ink: Int) {
        val old = labels[bone]
        // An unchanged label is kept as is.
        if (old != null && old.text == text && old.color == ink) return
        val fresh = PropLabel(text, ink)
        // The old label's corners are carried over, so the new one stays in place until sight
        // writes its corners.
        old?.let {
            fresh.topLeft.set(it.topLeft.x, it.topLeft.y, it.topLeft.z)
            fresh.topRight.set(it.topRight.x, it.topRight.y, it.topRight.z)
            fresh.bottomLeft.set(it.bottomLeft.x, it.bottomLeft.y, it.bottomLeft.z)
            spot.entity.labels.remove(it)
        }
        labels[bone] = fresh
        spot.entity.labels.add(fresh)
    }

    /** Writes the label's corners in the world for this frame. */
    private fun label(
        spot: Placed,
        shape: AdventBoardShape,
        door: AdventDoorShape,
        rect: AdventRect,
        angle: Double,
        into: PropLabel,
    ) {
        // Shared scratch corners from the placed board. shape.label fills four of them in model
        // units; only the first three are turned into world points.
        val corners = spot.labelCorners
        shape.label(door, rect, angle, corners)
        val topLeft = world(spot, corners[0])
        into.topLeft.set(topLeft.field_1352, topLeft.field_1351, topLeft.field_1350)
        val topRight = world(spot, corners[1])
        into.topRight.set(topRight.field_1352, topRight.field_1351, topRight.field_1350)
        val bottomLeft = world(spot, corners[2])
        into.bottomLeft.set(bottomLeft.field_1352, bottomLeft.field_1351, bottomLeft.field_1350)
    }

    /**
     * The same aim point that shot uses; tick measures line of sight to it.
     */
    private fun centre(spot: Placed, shape: AdventBoardShape): class_243 =
        class_243(spot.x, spot.y + shape.shape.height * FOCUS_CENTRE * spot.scale, spot.z)

    /**
     * Model units are divided by PIXELS and scaled, then turned by yaw about the vertical: x' =
     * x·cos + z·sin and z' = x·sin − z·cos. At yaw 0 that gives x' = x and z' = −z. At yaw 90, a
     * model point at x 16 and scale 1 lands 1 block along z. The result is left in projector.x and
     * projector.y.
     */
    private fun project(projector: LobbyScene.Projector, spot: Placed, point: Vector3f) {
        val yaw = Math.toRadians(spot.yaw.toDouble())
        val cos = cos(yaw)
        val sin = sin(yaw)
        val x = point.x * spot.scale / PIXELS
        val z = point.z * spot.scale / PIXELS
        projector.project(
            spot.x + x * cos + z * sin,
            spot.y + point.y * spot.scale / PIXELS,
            spot.z + x * sin - z * cos,
        )
    }

    /** Distance of a model point along the look direction. */
    private fun depth(spot: Placed, point: Vector3f, eye: class_243, look: class_243): Double {
        // Uses the same transform as project and world, so the three must change together; the
        // world point is then dotted with look.
        val yaw = Math.toRadians(spot.yaw.toDouble())
        val cos = cos(yaw)
        val sin = sin(yaw)
        val x = point.x * spot.scale / PIXELS
        val z = point.z * spot.scale / PIXELS
        val y = point.y * spot.scale / PIXELS
        return (spot.x + x * cos + z * sin - eye.field_1352) * look.field_1352 +
            (spot.y + y - eye.field_1351) * look.field_1351 +
            (spot.z + x * sin - z * cos - eye.field_1350) * look.field_1350
    }

    /** Sparks on doors ready to open, and a ring around the selected door. */
    private fun twinkle(spot: Placed, shape: AdventBoardShape, byDay: Map<Int, BoardDoor>) {
        // With particles off, or the board not seen on the last frame, both pacers reset and
        // nothing spawns.
        if (!LobbyScene.particlesAllowed() || !spot.visible) return sparkle.reset().also { ring.reset() }

        // Lit doors are READY doors not yet opened on this board.
        val lit = shape.doors.filter { byDay[it.day]?.look == DoorLook.READY && it.bone !in spot.opened }
        if (lit.isNotEmpty() && sparkle.due(Motion.reduced)) edge(spot, shape, lit[spot.turn++ % lit.size], gold = true)

        val traced = selected?.let(::door)
        // The selected door gets ring sparks until it is opened. Random.nextInt(RING_SHARE) skips
        // one in four, so three of four due sparks spawn.
        if (traced != null && traced.bone !in spot.opened && ring.due(true) && Random.nextInt(RING_SHARE) != 0) {
            edge(spot, shape, traced, gold = false)
        }
    }

    /** One spark at a random point on an edge of the door's face. */
    private fun edge(spot: Placed, shape: AdventBoardShape, door: AdventDoorShape, gold: Boolean) {
        val angle = spot.swings[door.bone] ?: 0.0
        val corners = shape.face(door, angle)
        // The edge runs from corner side to the next corner, wrapping round: side 3 joins corner 3
        // to corner 0. t picks a uniform point along it.
        val side = Random.nextInt(4)
        val from = corners[side]
        val to = corners[(side + 1) % 4]
        val t = Random.nextFloat()
        val world = world(spot, Vector3f(from).lerp(to, t))
        spark(
            spot.level, world.field_1352, world.field_1351, world.field_1350,
            Random.nextDouble(-SPARK_DRIFT, SPARK_DRIFT),
            Random.nextDouble(SPARK_LIFT_MIN, SPARK_LIFT_MAX),
            Random.nextDouble(-SPARK_DRIFT, SPARK_DRIFT),
            gold,
        )
    }

    /**
     * Converts a model point to a world position with the same yaw and scale transform as project.
     */
    private fun world(spot: Placed, point: Vector3f): class_243 {
        val yaw = Math.toRadians(spot.yaw.toDouble())
        val cos = cos(yaw)
        val sin = sin(yaw)
        val x = point.x * spot.scale / PIXELS
        val y = point.y * spot.scale / PIXELS
        val z = point.z * spot.scale / PIXELS
        return class_243(spot.x + x * cos + z * sin, spot.y + y, spot.z + x * sin - z * cos)
    }

    private fun load(): Model? {
        // Without the renderer natives, nothing is loaded.
        if (!PlusRendererNatives.available) return null
        // Any missing resource or parse error is logged and yields null. Only board.animation.json
        // is optional.
        return runCatching {
            val geometryJson = text("board.geo.json") ?: error("board.geo.json is missing")
            val geometry = PropGeometryParser.parse(
                JsonParser.parseString(geometryJson).asJsonObject,
            )

            val png = stream("board.png")?.use { it.readBytes() } ?: error("board.png is missing")

            val layout = stream("layout.json")?.use {
                AdventLayout.parse(
                    JsonParser.parseReader(
                        InputStreamReader(it),
                    ).asJsonObject,
                )
            } ?: error("layout.json is missing")
            // Without readable paint the shapes are built without it.
            val paint = runCatching {
                val image = ImageIO.read(ByteArrayInputStream(png)) ?: return@runCatching null
                // Pixels are read row by row as ints, alongside the texture size declared in the
                // geometry.
                AdventPaint(image.width, image.height, image.getRGB(0, 0, image.width, image.height, null, 0, image.width), geometry.textureWidth, geometry.textureHeight)
            }.getOrNull()
            val shape = AdventShapes.of(geometry, layout, paint) ?: error("board.geo.json has no doors")

            val channels = ArrayList<String>()
            val build = JsonObject()
            // Builds per-bone animation JSON; channels collects every variable that sight or hide
            // will set.
            for (door in shape.doors) {
                channels += door.bone
                // Each door swings about the axis its hinge names.
                build.add(
                    door.bone,
                    obj(
                        "rotation",
                        triple(
                            if (door.hinge.pitch) "variable.${door.bone}" else "0",
                            if (door.hinge.pitch) "0" else "variable.${door.bone}",
                            "0",
                        ),
                    ),
                )

                // One channel per door picks which of its markers is shown, by 1-based index.
                val channel = AdventMarkers.mark(door.bone)
                // Markers missing from the geometry are skipped. The door's channel is added once,
                // and only when at least one marker exists.
                for ((index, marker) in AdventMarkers.all(door.bone).withIndex()) {
                    if (!geometry.bones.containsKey(marker)) continue
                    if (channel !in channels) channels += channel
                    // Each marker's scale is a comparison with its own 1-based index, so only the
                    // marker matching the channel value can show.
                    val shown = "variable.$channel == ${index + 1}"
                    build.add(marker, obj("scale", triple(shown, shown, shown)))
                }

                val label = AdventMarkers.label(door.bone)
                // The modelled label bone, when present, is scaled to zero on all axes.
                if (geometry.bones.containsKey(label)) build.add(label, obj("scale", triple("0", "0", "0")))
            }

            // text returns null for a missing animation file, which is passed through as is.
            val prop = PropModel.load(geometryJson, text("board.animation.json"), png, "board", STATES, build, channels)
            Model(prop, class_2960.method_60655("polyplus", TEXTURE), shape)
        }.onFailure { LOBBY_LOGGER.warn("Advent board did not load", it) }.getOrNull()
    }

    private fun obj(key: String, addition: JsonElement): JsonObject = JsonObject().also { it.add(key, addition) }

    private fun triple(a: String, b: String, c: String): JsonArray = JsonArray().also {
        it.add(a)
        it.add(b)
        it.add(c)
    }

    /**
     * Decodes the whole resource as UTF-8, or returns null when it is missing.
     */
    private fun text(name: String): String? = stream(name)?.use { String(it.readBytes(), Charsets.UTF_8) }

    /**
     * The path begins with "/", so it is resolved from the classpath root, not this class's
     * package.
     */
    private fun stream(name: String): InputStream? = LobbyAdvent::class.java.getResourceAsStream(ROOT + name)

    /**
     * Adds one particle at the point with the given velocity: gold picks field_29642, otherwise
     * field_29643.
     */
    private fun spark(level: class_638, x: Double, y: Double, z: Double, vx: Double, vy: Double, vz: Double, gold: Boolean) {
        level.method_8494(
            if (gold) class_2398.field_29642 else class_2398.field_29643,
            x,
            y,
            z,
            vx,
            vy,
            vz,
        )
    }
}
