/*
 * Draws, every frame, a text card centred near the top of the screen that describes the current
 * duo emote state, plus a ground marker showing where to stand. render picks the marker source in
 * priority order: an approach that has a spot, otherwise a context target. The card lines are
 * built separately, with incoming invites first, then the approach, the context, an outgoing wait
 * and finally a notice. The marker rotates a ring and arrow by the spot's yaw and projects them
 * through PingProjection. It then samples each segment into pixel runs, fills them, and labels the
 * spot. The shared spot fields are read by at(), so marker() writes them before projecting any
 * point.
 */
package org.melmevik.polyplus.client.emotes.duo

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.class_310
import net.minecraft.class_332
import org.melmevik.oneconfig.api.ui.v1.keybind.OneConfigKeybind
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.emotes.EmoteServerClock
import org.melmevik.polyplus.client.emotes.context.ContextEmotes
import org.melmevik.polyplus.client.ping.PingCanvas
import org.melmevik.polyplus.client.ping.PingProjection
import org.melmevik.polyplus.client.ping.ScreenPoint

/**
 * The on screen card that guides duo approach and emote requests, plus the
 * ground marker showing where to stand.
 */
object DuoEmoteHud {
    /**
     * One card row: its text and the ARGB colour it is drawn in.
     */
    private class Line(val text: String, val color: Int)

    /** Pixels of the marker's strokes, filled as runs. */
    private val runs = PixelRuns()

    /**
     * Buffer of projected ring vertices, refilled each time a marker is drawn.
     */
    private val ring = arrayOfNulls<ScreenPoint>(RING_SEGMENTS)
    /**
     * Unit-circle offsets scaled by RING_RADIUS are computed once. With 24 segments each step is
     * 15 degrees, so index 6 gives x of about 0 and z of 0.40.
     */
    private val ringX = DoubleArray(RING_SEGMENTS) { cos(2 * PI * it / RING_SEGMENTS) * RING_RADIUS }

    private val ringZ = DoubleArray(RING_SEGMENTS) { sin(2 * PI * it / RING_SEGMENTS) * RING_RADIUS }

    /** The marker's position, facing and partial ticks, set once per marker so
     *  every vertex reuses them. */
    private var spotX = 0.0
    private var spotY = 0.0
    private var spotZ = 0.0
    private var spotCos = 1.0
    private var spotSin = 0.0
    private var markerTicks = 0f

    /** How high above the spot the label sits. */
    private const val LABEL_HEIGHT = 2.35

    private const val STAND_HERE = "Stand here"

    private const val MS_PER_SECOND = 1000.0

    /**
     * The card's top edge sits at 14% of the GUI height, so a 480-high GUI puts it at row 67.
     */
    private const val TOP_FRACTION = 0.14f
    private const val PAD_X = 6
    private const val PAD_Y = 4
    private const val LINE_GAP = 2
    /**
     * Colours are ARGB ints, and toInt() lets literals with a high alpha byte fit an Int.
     */
    private const val PLATE = 0xB0101014.toInt()
    private const val TEXT = 0xFFFFFFFF.toInt()
    private const val DETAIL = 0xFFB4B4BE.toInt()
    private const val ACCENT = 0xFF8AD4FF.toInt()
    private const val READY = 0xFF7BE495.toInt()

    private const val MARK = 0xC8E6F0FF.toInt()
    private const val READY_MARK = 0xE07BE495.toInt()

    /** Caps the samples taken along one line. */
    private const val MAX_LINE_STEPS = 400
    private const val RING_SEGMENTS = 24
    private const val RING_RADIUS = 0.40

    /** Lifts the marker slightly off the ground. */
    private const val GROUND_LIFT = 0.03
    private const val ARROW_LENGTH = 0.65
    private const val ARROW_WING = 0.15

    /**
     * Nothing is drawn without a player, or while field_1842 is set.
     */
    @JvmStatic
    fun render(
        graphics: class_332?,
        partialTicks: Float,
    ) {
        // Runs every frame, ahead of the DuoEmotes queries below.
        DuoEmotes.initialize()

        val mc = class_310.method_1551()
        if (mc.field_1724 == null) return
        if (mc.field_1690.field_1842) return

        val approach = DuoEmotes.approach()
        val context = ContextEmotes.target
        val lines = lines(approach, context)
        // With nothing to show, MarkerGhost is cleared and no canvas is created.
        if (approach?.spot == null && context == null && lines.isEmpty()) {
            MarkerGhost.clear()
            return
        }

        val canvas = PingCanvas(graphics)
        // An approach with a spot wins over a context target. The leader's label names the
        // partner's spot, while the follower sees "Stand here".
        if (approach?.spot != null) {
            MarkerGhost.markDuo(approach)
            val label = if (approach.leading) "${DuoEmotes.nameOf(approach.request.partner)}'s spot" else STAND_HERE
            marker(canvas, graphics, approach.spot, approach.ready, label, partialTicks)
        } else if (context != null) {
            MarkerGhost.markContext(context)
            marker(canvas, graphics, context.spot, false, STAND_HERE, partialTicks)
        } else {
            // Reached when only card lines exist, such as an incoming invite or a notice.
            MarkerGhost.clear()
        }

        if (lines.isNotEmpty()) card(canvas, lines)
    }

    private fun lines(
        approach: DuoEmotes.Approach?,
        context: ContextEmotes.Target?,
    ): List<Line> {
        // Context deadlines are compared with the local clock, while request and prompt deadlines
        // use EmoteServerClock.
        val now = System.currentTimeMillis()
        val serverNow = EmoteServerClock.now()
        val prompts = DuoEmotes.incomingPrompts()
        // Only the first incoming invite gets the full prompt, and promptShown is called for it on
        // every frame it is shown. The remaining invites are summarised in one extra line.
        prompts.firstOrNull()?.let { invite ->
            DuoEmotes.promptShown(invite)
            val who = DuoEmotes.nameOf(invite.partner)
            val accept = PolyPlusConfig.acceptDuoEmoteKeybind
            val decline = PolyPlusConfig.declineDuoEmoteKeybind
            // Name a key only once one is bound.
            val act =
                when {
                    !accept.isBound -> "Set a key for Accept Duo Emote in the PolyPlus settings to join"
                    !decline.isBound -> "Press ${key(accept)} to join"
                    else -> "Press ${key(accept)} to join or ${key(decline)} to say no"
                }
            // othersWaiting receives every remaining inviter's name and the countdown of the next
            // invite in the queue.
            val others = prompts.drop(1)
            val standing =
                others.firstOrNull()?.let { next ->
                    othersWaiting(
                        others.map { prompt -> DuoEmotes.nameOf(prompt.partner) },
                        secondsLeft(next.expiresAt, serverNow),
                    )
                }

            // listOfNotNull drops the standing line when only one invite is pending.
            return listOfNotNull(
                Line("$who asked you to do a duo emote", TEXT),
                Line(DuoEmotes.emoteName(invite.emoteId), ACCENT),
                Line("$act (${secondsLeft(invite.expiresAt, serverNow)}s)", DETAIL),
                standing?.let { Line(it, DETAIL) },
            )
        }

        approach?.let {
            val who = DuoEmotes.nameOf(it.request.partner)
            val seconds = secondsLeft(it.request.expiresAt, serverNow)
            // Checks run in order: a missing spot or follower means the partner is out of range.
            // Ready splits into "Starting" for the leader and "Hold still" for the follower.
            // Otherwise the leader waits and the follower is told to stand and face the partner.
            val status =
                when {
                    it.spot == null || it.follower == null ->
                        Line("$who is too far away ($seconds" + "s)", DETAIL)
                    it.ready && it.leading -> Line("Starting", READY)
                    it.ready -> Line("Hold still", READY)
                    it.leading -> Line("Waiting for $who to stand on the marker ($seconds" + "s)", TEXT)
                    else -> Line("Stand on the marker and face $who ($seconds" + "s)", TEXT)
                }
            return listOfNotNull(Line(DuoEmotes.emoteName(it.request.emoteId), ACCENT), status, cancelLine())
        }

        context?.let {
            return listOfNotNull(
                Line(DuoEmotes.emoteName(it.emoteId), ACCENT),
                Line("Stand still on the marker to start (${secondsLeft(it.until, now)}s)", TEXT),
                cancelLine(),
            )
        }

        // An outgoing request still waiting for an answer is shown only when there is no invite,
        // approach or context.
        DuoEmotes.waiting()?.let {
            val who = DuoEmotes.nameOf(it.partner)
            return listOfNotNull(
                Line("Waiting for $who to answer (${secondsLeft(it.expiresAt, serverNow)}s)", TEXT),
                cancelLine(),
            )
        }

        // A notice is the last resort, shown only when visibleNotice returns one for the current
        // time.
        DuoEmotes.visibleNotice(now)?.let { return listOf(Line(it, TEXT)) }

        return emptyList()
    }

    /** The cancel hint, shown only once a stop key has been bound. */
    private fun cancelLine(): Line? {
        val stop = PolyPlusConfig.stopEmoteKeybind
        return if (stop.isBound) Line("Press ${key(stop)} to cancel", DETAIL) else null
    }

    /**
     * A failing displayName shows as "?" instead of breaking the card.
     */
    private fun key(keybind: OneConfigKeybind): String = runCatching { keybind.displayName() }.getOrDefault("?")

    /** Whole seconds from [now] until [until], never below zero. */
    private fun secondsLeft(
        until: Long,
        now: Long,
    ): Int = max(0, ceil((until - now) / MS_PER_SECOND).toInt())

    private fun card(
        canvas: PingCanvas,
        lines: List<Line>,
    ) {
        // Width is the widest line plus padding on both sides. Height counts gaps only between
        // lines, so three lines of height 9 with gap 2 and padding 4 give 27 + 4 + 8 = 39.
        val width = lines.maxOf { canvas.width(it.text) } + 2 * PAD_X
        val height = lines.size * canvas.lineHeight + (lines.size - 1) * LINE_GAP + 2 * PAD_Y
        val left = (PingProjection.guiWidth() / 2f).roundToInt()
        val top = (PingProjection.guiHeight() * TOP_FRACTION).roundToInt()

        // The left half is width/2 and the right half takes the remainder, so odd widths stay
        // exact: width 41 at centre 200 spans 180 to 221.
        canvas.fill(left - width / 2, top, left + (width - width / 2), top + height, PLATE)
        var y = top + PAD_Y + 1
        for (line in lines) {
            // Each line is centred on its own width, not on the card's width.
            canvas.text(line.text, left - canvas.width(line.text) / 2, y, line.color)
            y += canvas.lineHeight + LINE_GAP
        }
    }

    /** Ring plus an arrow, drawn in the ready colour once ready. */
    private fun marker(
        canvas: PingCanvas,
        graphics: class_332?,
        spot: Spot,
        ready: Boolean,
        label: String,
        partialTicks: Float,
    ) {
        val color = if (ready) READY_MARK else MARK

        // The marker turns with the spot's yaw; its frame is stored once so every
        // vertex below uses the same terms.
        val yaw = Math.toRadians(spot.yaw.toDouble())
        spotX = spot.x
        spotY = spot.y
        spotZ = spot.z
        spotCos = cos(yaw)
        spotSin = sin(yaw)
        markerTicks = partialTicks

        // The buffer is emptied before collecting, so pixels gathered for another marker are not
        // drawn here.
        runs.clear()
        for (i in 0 until RING_SEGMENTS) ring[i] = at(ringX[i], GROUND_LIFT, ringZ[i])
        // Each vertex joins the next, and the modulo closes the ring from index 23 back to 0.
        for (i in 0 until RING_SEGMENTS) line(ring[i], ring[(i + 1) % RING_SEGMENTS])

        // The arrow points along the spot's facing.
        val tip = at(0.0, GROUND_LIFT, ARROW_LENGTH)
        line(at(0.0, GROUND_LIFT, 0.0), tip)
        // Each wing sits 0.15 back from the tip and 0.15 to the side, giving a 45 degree
        // arrowhead.
        line(tip, at(ARROW_WING, GROUND_LIFT, ARROW_LENGTH - 0.15))
        line(tip, at(-ARROW_WING, GROUND_LIFT, ARROW_LENGTH - 0.15))

        drawRuns(canvas, graphics, color)

        // The label floats above the spot.
        at(0.0, LABEL_HEIGHT, 0.0)?.takeIf { it.onScreen }?.let { above ->
            val x = above.x.roundToInt() - canvas.width(label) / 2
            // The text is raised by one line height, so its bottom edge meets the projected point.
            val y = above.y.roundToInt() - canvas.lineHeight
            // The backing plate reaches 2 pixels past the text on the left, right and top.
            canvas.fill(x - 2, y - 2, x + canvas.width(label) + 2, y + canvas.lineHeight, PLATE)
            canvas.text(label, x, y, if (ready) READY else TEXT)
        }
    }

    /** A marker point at a marker relative offset, turned through the marker's facing. */
    private fun at(
        x: Double,
        y: Double,
        z: Double,
    ) = PingProjection.project(
        spotX + x * spotCos - z * spotSin,
        spotY + y,
        spotZ + x * spotSin + z * spotCos,
        markerTicks,
    )

    /**
     * Samples a screen segment at one point per pixel along its longer axis, capped at
     * MAX_LINE_STEPS. For example, (10,10) to (40,20) gives 30 steps and 31 points. A segment with
     * a null or off-screen end is skipped whole rather than clipped.
     */
    private fun line(
        a: ScreenPoint?,
        b: ScreenPoint?,
    ) {
        if (a == null || b == null || !a.onScreen || !b.onScreen) return
        val dx = b.x - a.x
        val dy = b.y - a.y
        // The lower bound of 1 keeps a zero-length segment from dividing by zero and still records
        // its single point.
        val steps = max(abs(dx), abs(dy)).roundToInt().coerceIn(1, MAX_LINE_STEPS)
        for (i in 0..steps) {
            runs.add(
                (a.x + dx * i / steps).roundToInt(),
                (a.y + dy * i / steps).roundToInt(),
            )
        }
    }

    /**
     * Fills each run gathered by line() as one canvas rectangle, then empties the buffer for the
     * next marker.
     */
    private fun drawRuns(
        canvas: PingCanvas,
        graphics: class_332?,
        color: Int,
    ) {
        if (runs.size == 0) return
        runs.forEach { x0, y0, x1, y1 -> canvas.fill(x0, y0, x1, y1, color) }
        runs.clear()
    }
}
