package org.melmevik.polyplus.client.ping

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.class_1297
import net.minecraft.class_1542
import net.minecraft.class_1799
import net.minecraft.class_2248
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_7923

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.theme.OneConfigTheme
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.gui.isMinecraftStyle
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/**
 * Draws the world-space markers for the current pings: the pin on screen, or a
 * pointer clamped to the screen edge when the ping is offscreen. Entity pings
 * follow the entity every frame.
 *
 * When the active theme is not Minecraft style, [PingMarkersCompose] gets the first
 * chance to draw the markers; the rasteriser here is the fallback.
 */
object PingMarkers {

    private const val SQRT2 = 1.4142135f

    private const val FADE_IN_MS = 150L
    private const val FADE_OUT_MS = 500L

    /** Gap between the screen edge and a pointer. */
    internal const val EDGE_MARGIN = 6

    /** Pin vertex distance from its centre at full scale. */
    internal const val PIN_HALF = 10f

    /** Smallest pin half size, whatever the scale. */
    internal const val MIN_PIN_HALF = 8

    /** Width of the coloured rim around the pin's dark centre. */
    private const val RING_WIDTH = 2

    /** Space between the pin's edge and the chevron. */
    internal const val CHEVRON_GAP = 2

    /** Chevron length and base half-width at full scale. */
    internal const val CHEVRON_LENGTH = 5f
    internal const val CHEVRON_HALF_WIDTH = 4.5f

    /** Space between a pin and its label plate. */
    internal const val LABEL_GAP = 3

    /**
     * Downward pointer direction past which the label plate goes above the pin instead of
     * below it. 0f is level, 1f is straight down.
     */
    internal const val LABEL_FLIP = 0.6f

    /** Horizontal padding around pin labels. */
    internal const val PLATE_PAD_X = 3

    /** Vertical padding, split above and below pin labels. */
    internal const val PLATE_PAD_Y = 2

    /** Time constant, in ms, of the pointer's heading easing. */
    private const val HEADING_EASE_MS = 70f

    /** Pin scale up close and far away, and the distance in blocks it falls off over. */
    internal const val NEAR_SCALE = 1.15f
    internal const val FAR_SCALE = 0.75f
    internal const val SCALE_FALLOFF = 160.0

    /** A marker must be this close to the screen centre, in px, to hover expand. */
    private const val HOVER_ENTER = 24f

    /** ...and keeps hovering until it is this far. The gap stops it flickering at the edge. */
    private const val HOVER_EXIT = 30f

    /** How long a card takes to open, in ms. */
    private const val EXPAND_MS = 100f

    /** The card grows out of this fraction of its size, not out of nothing. */
    internal const val CARD_START_SCALE = 0.9f

    /** Information card padding, margin to the screen edge, and the accent strip in the kind colour. */
    private const val CARD_PAD_X = 4
    private const val CARD_PAD_Y = 3
    internal const val CARD_MARGIN = 4
    private const val ACCENT_WIDTH = 2

    /** Block or item icon drawn at the card's left when hovered, and its gap to the text. */
    internal const val ICON_SIZE = 16
    internal const val ICON_GAP = 4

    /** Height differences smaller than this are not mentioned. */
    private const val MIN_HEIGHT_DELTA = 2.0

    /** Pin centre, label plate, card, shadow and icon shadow colours. */
    private const val SURFACE = 0xE6141418.toInt()
    private const val PLATE = 0xB0101014.toInt()
    private const val CARD = 0xD8101014.toInt()
    private const val SHADOW = 0x66000000
    private const val ICON_SHADOW = 0xA0000000.toInt()

    /** Corner radius of the rounded diamond, as a fraction of its half size. */
    private const val CORNER_ROUNDING = 0.20f

    internal const val WHITE = 0xFFFFFF
    private const val DETAIL = 0xC8C8CC

    /** The hint row, kept dimmer than the rest of the card. */
    internal const val HINT = 0x8E8E96

    /** How many party reply faces show inline before the row folds into counts. */
    internal const val MAX_HEADS = 3

    /** Gap between the label plate and the reply row. */
    internal const val ROW_GAP = 2

    /** Face heads render in an 8x8 skin crop, so a head cell is that plus a 1px rim. */
    internal const val HEAD_CELL = 10

    /** Gap between inline heads, and between groups of the counted fallback. */
    internal const val HEAD_GAP = 2
    internal const val GROUP_GAP = 4

    /** Padding around the whole reply row, and its fixed height. */
    private const val ROW_PAD_X = 2
    private const val ROW_PAD_Y = 1
    private const val REPLY_ROW_HEIGHT = 12

    /** More replies than this fold into a "+N more" line in the hover card. */
    private const val MAX_REPLY_LINES = 4

    /** How far, in blocks, an entity found by network id may be from where the ping last was. */
    private const val NETWORK_MATCH = 24.0

    // Last known position of each ping, so an entity ping keeps its place once its entity is gone.

    private val lastPositions = HashMap<String, DoubleArray>()

    /** Names already requested from the name repository, so each lookup is sent once. */
    private val requestedNames = HashSet<String>()

    /** Cached block id lookups, so the registry is not searched every frame. */
    private val blockStacks = HashMap<String, class_1799?>()

    /** The ping id of the marker under the screen centre, or null when none is. */
    private var hoveredId: String? = null

    /** Last frame's time, to advance the open and close easing by however long a frame took. */
    private var lastFrameAt = 0L

    @JvmStatic
    fun render(graphics: class_332?, partialTicks: Float) {
        PingInput.ensureStarted()
        val pings = visiblePings()
        if (pings.isEmpty()) {
            // With nothing to draw, all per-ping state is dropped. Resetting lastFrameAt makes the
            // next card animation start from a zero step.
            if (lastPositions.isNotEmpty()) lastPositions.clear()
            if (headings.isNotEmpty()) headings.clear()
            if (expansion.isNotEmpty()) expansion.clear()
            hoveredId = null
            lastFrameAt = 0L
            return
        }
        // Hide markers when F1 hides the interface.
        if (class_310.method_1551().field_1690.field_1842) return

        val canvas = PingCanvas(graphics)
        val entities = trackedEntities(pings)
        val now = System.currentTimeMillis()
        // The eye position distances are measured from.
        val viewer = viewerPosition(partialTicks) ?: return

        // Drop the state of pings that left the list, anchors and eased headings alike.
        val liveIds = pings.mapTo(HashSet()) { it.id }
        lastPositions.keys.retainAll(liveIds)
        headings.keys.retainAll(liveIds)
        expansion.keys.retainAll(liveIds)

        val frames = ArrayList<Frame>(pings.size)
        for (ping in pings) {
            val pos = position(ping, entities, partialTicks) // [x, y, z, middle y]
            // position() has already refreshed the entity anchor, even when the point does not
            // project and the ping is skipped.
            val point = PingProjection.project(pos[0], pos[1], pos[2], partialTicks) ?: continue
            val dx = pos[0] - viewer[0]
            val dy = pos[1] - viewer[1]
            val dz = pos[2] - viewer[2]
            frames += Frame(
                ping, point, sqrt(dx * dx + dy * dy + dz * dz),
                pos[3] - viewer[1], entities[ping.id], alpha(ping, now)
            )
        }
        // One marker expands at a time, the nearest to the screen centre within reach.
        val hovered = pickHovered(frames)
        hoveredId = hovered?.ping?.id
        advanceExpansion(frames, now)

        // More open markers draw later, the hovered one last, so its card sits on top.
        val drawOrder = frames.sortedBy { if (it === hovered) 2f else expansion[it.ping.id] ?: 0f }

        // Outside Minecraft-style themes the Compose backend draws the markers when it can.
        val sharp = OneConfigTheme.active?.let { isMinecraftStyle(it) } == true
        // When the Compose backend reports it drew, the rasteriser below is skipped entirely for
        // this frame.
        if (!sharp && PingMarkersCompose.draw(canvas, graphics, drawOrder, now)) return
        for (frame in drawOrder) drawMarker(canvas, frame, now)
    }

    /** Pings to draw: none when pings are off, only your own when others are hidden. */
    internal fun visiblePings(): List<Ping> {
        if (!PolyPlusPartyConfig.pingsEnabled) return emptyList()
        val all = PartyPings.pings.value
        return if (PolyPlusPartyConfig.pingsShowOthers) all else all.filter { it.own }
    }

    /** Where this ping's marker projects to on screen this frame, or null. */
    internal fun screenPosition(ping: Ping, partialTicks: Float): ScreenPoint? {
        val pos = position(ping, trackedEntities(listOf(ping)), partialTicks)
        return PingProjection.project(pos[0], pos[1], pos[2], partialTicks)
    }

    /** How open a card is, 0f closed to 1f open, advanced each frame toward the hovered pin. */
    private val expansion = HashMap<String, Float>()

    /** Eased pointer angle per ping, and when it was last read, both for that easing. */
    private val headings = HashMap<String, Heading>()

    private class Heading(var angle: Float, var at: Long)

    /** How open one ping's card is right now. */
    internal fun expansionOf(id: String): Float = expansion[id] ?: 0f

    /** Forgets one pin's pointer angle. */
    internal fun forgetHeading(id: String) {
        headings.remove(id)
    }

    private fun alpha(ping: Ping, now: Long): Float {
        if (Motion.reduced) return 1f
        // Start time assumes every ping lives 8000 ms before expiresAt. It fades in over the first
        // 150 ms and out over the last 500 ms. For example, with expiresAt 10000 and now 9750,
        // fadeOut is 250 / 500 = 0.5.
        val start = ping.expiresAt - 8_000L
        val fadeIn = ((now - start).toFloat() / FADE_IN_MS).coerceIn(0f, 1f)
        val fadeOut = ((ping.expiresAt - now).toFloat() / FADE_OUT_MS).coerceIn(0f, 1f)
        return min(fadeIn, fadeOut)
    }

    /** How far a marker's pin is from the screen centre, or Float.MAX_VALUE when it cannot be hit. */
    private fun hoverDistance(frame: Frame, centerX: Float, centerY: Float): Float {
        if (!frame.point.onScreen || frame.alpha < 0.05f) return Float.MAX_VALUE
        // Rounded like the drawn pin centre, so hover distance matches the pixels on screen.
        val dx = frame.point.x.roundToInt() - centerX
        val dy = frame.point.y.roundToInt() - centerY
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * The marker under the screen centre for this frame. The marker already hovered keeps it out
     * to a wider radius, so its card does not fold shut the instant the centre leaves the diamond.
     */
    private fun pickHovered(frames: List<Frame>): Frame? {
        val centerX = PingProjection.guiWidth() / 2f
        val centerY = PingProjection.guiHeight() / 2f
        // The radii scale like the pins do, or hovering would stop matching what is drawn.
        val userScale = PolyPlusPartyConfig.pingMarkerScale / 100f
        val current = hoveredId?.let { id -> frames.firstOrNull { it.ping.id == id } }
        // Hysteresis: a new marker needs to be within 24 px to become hovered, and the current one
        // stays until 30 px. At a marker scale of 150, these become 36 and 45 px.
        if (current != null && hoverDistance(current, centerX, centerY) <= HOVER_EXIT * userScale) {
            return current
        }
        val nearest = frames.minByOrNull { hoverDistance(it, centerX, centerY) } ?: return null
        return nearest.takeIf { hoverDistance(it, centerX, centerY) <= HOVER_ENTER * userScale }
    }

    /**
     * Eases every marker's expansion toward full for the hovered one and closed for the rest.
     * Timed off the clock, not the frame count, so the card opens at the same speed at any frame
     * rate and reopening mid animation carries on from where it was.
     */
    private fun advanceExpansion(frames: List<Frame>, now: Long) {
        // Elapsed time is capped at 100 ms, so a stalled frame opens a card at most fully in one
        // step. The first frame after a reset (lastFrameAt 0) advances nothing. At 16 ms per frame
        // a card moves 0.16 per frame and opens in about 100 ms.
        val elapsed = if (lastFrameAt == 0L) 0f else ((now - lastFrameAt).coerceIn(0, 100)) / EXPAND_MS
        lastFrameAt = now
        for (frame in frames) {
            val id = frame.ping.id
            val target = if (id == hoveredId) 1f else 0f
            val current = expansion[id] ?: 0f
            val next = when {
                Motion.reduced -> target
                target > current -> min(target, current + elapsed)
                else -> max(target, current - elapsed)
            }
            // Fully closed entries are removed rather than stored as 0f; expansionOf and the draw
            // order read a missing entry as 0f.
            if (next <= 0f) expansion.remove(id) else expansion[id] = next
        }
    }

    /**
     * The loaded entity for every entity ping, keyed by ping id: by UUID, from one scan of the
     * level's entities, or else by network id through [networkEntity].
     */
    private fun trackedEntities(pings: List<Ping>): Map<String, class_1297> {
        val wanted = pings.mapNotNullTo(HashSet()) { it.target?.entity }
        // With no UUID or network id targets, the level is never touched.
        if (wanted.isEmpty() && pings.none { it.target?.entityId != null }) return emptyMap()

        val byUuid = HashMap<String, class_1297>()
        val found = HashMap<String, class_1297>()
        val level = class_310.method_1551().field_1687 ?: return found
        // The full entity scan only runs when some ping names a UUID; removed entities are
        // ignored.
        if (wanted.isNotEmpty()) for (entity in level.method_18112()) {
            if (entity.method_31481()) continue
            val id = entity.method_5667().toString()
            if (id in wanted) byUuid[id] = entity
        }
        for (ping in pings) {
            val target = ping.target ?: continue
            found[ping.id] =
                target.entity?.let { byUuid[it] }
                    ?: target.entityId?.let { networkEntity(ping, it) }
                    ?: continue
        }
        return found
    }

    /**
     * The entity with this network id, resolved to its owner, provided its top is within
     * [NETWORK_MATCH] blocks of where the ping last was. Network ids get reused, so an id
     * alone could name an unrelated entity.
     */
    private fun networkEntity(ping: Ping, id: Int): class_1297? {
        val level = class_310.method_1551().field_1687 ?: return null
        val found = level.method_8469(id) ?: return null
        if (found.method_31481()) return null
        val entity = PingTargeting.owner(found)
        // Same top offset as position() uses for the pin, so it compares like with like against
        // lastPositions.
        val top = entity.method_23318() + entity.method_17682() + 0.25
        val last = lastPositions[ping.id]
        val dx = entity.method_23317() - (last?.get(0) ?: ping.x)
        val dy = top - (last?.get(1) ?: ping.y)
        val dz = entity.method_23321() - (last?.get(2) ?: ping.z)
        // Squared comparison: within 24 blocks means a squared distance of at most 576.
        return if (dx * dx + dy * dy + dz * dz <= NETWORK_MATCH * NETWORK_MATCH) entity else null
    }

    /**
     * `[x, y, z, middleY]`: where the pin draws, and the height its vertical separation from
     * the viewer is measured at. They agree for a plain ping; for an entity the pin sits above
     * its top and the height is taken from its middle.
     */
    private fun position(ping: Ping, entities: Map<String, class_1297>, partialTicks: Float): DoubleArray {
        val entity = entities[ping.id]
        if (entity != null) {
            val at = entity.method_30950(partialTicks)
            val pos = doubleArrayOf(
                at.field_1352, at.field_1351 + entity.method_17682() + 0.25, at.field_1350, // follow the entity's top
                at.field_1351 + entity.method_17682() / 2.0 // ...and measure height from its middle
            )
            // The array is stored and returned as the same instance, giving the last known anchor
            // once the entity is gone.
            lastPositions[ping.id] = pos
            return pos
        }
        // Last place we saw it, or the broadcast point for a block ping.
        return lastPositions[ping.id] ?: doubleArrayOf(ping.x, ping.y, ping.z, ping.y)
    }

    /**
     * The camera's eye position this frame, from the same partialTicks that project the pins.
     * Null before a player exists.
     */
    private fun viewerPosition(partialTicks: Float): DoubleArray? {
        val mc = class_310.method_1551()
        // The camera entity is used when set, otherwise the player.
        val camera = mc.method_1560() ?: mc.field_1724 ?: return null
        val eye = camera.method_5836(partialTicks)
        return doubleArrayOf(eye.field_1352, eye.field_1351, eye.field_1350)
    }

    // Sender names: loaded players first, then the name repository, which is asked once per
    // unknown id.

    private fun senderName(ping: Ping): String? = if (ping.own) null else nameOf(ping.from)

    private fun nameOf(from: String): String? {
        val player = class_310.method_1551().field_1687?.method_18456()
            ?.firstOrNull { PartyRepository.samePlayer(it.method_5667().toString(), from) }
        if (player != null) return player.method_5477().string
        PlayerNamesRepository.names.value[from]?.let { return it }
        // add returns false for an id already requested, so each id is resolved at most once. The
        // set is never cleared, so an unanswered id is not asked again.
        if (requestedNames.add(from)) PlayerNamesRepository.resolve(listOf(from))
        return null
    }

    // Item and block targets, resolved live.

    /** The stack an item entity offers, or null when it is not an item or its stack is empty. */
    internal fun itemOf(entity: class_1297?): class_1799? =
        (entity as? class_1542)?.method_6983()?.takeIf { !it.method_7960() }

    private fun stackName(stack: class_1799): String = stack.method_7964().string

    private fun stackCount(stack: class_1799): Int = stack.method_7947()

    /** A stack standing in for a block id, cached, or null for an id the game does not know. */
    internal fun blockStack(id: String): class_1799? {
        // containsKey is checked rather than the value, so an unknown id cached as null is not
        // searched again. The registry lookup below is a linear scan, which is why the cache
        // matters.
        if (blockStacks.containsKey(id)) return blockStacks[id]
        val block: class_2248? = class_7923.field_41175.firstOrNull {
            class_7923.field_41175.method_10221(it).toString() == id
        }
        // Blocks whose item form is an empty stack cache as null, the same as unknown ids.
        val stack = block?.let { class_1799(it.method_8389()).takeIf { s -> !s.method_7960() } }
        blockStacks[id] = stack
        return stack
    }

    // Styling that follows the fade, rather than an opaque colour over transparency.

    /** The colour `rgb` at `alpha` (0f to 1f). */
    private fun withAlpha(rgb: Int, alpha: Float): Int {
        // This replaces any existing alpha. For example, 0.5 gives 127.5, which rounds to 128
        // (0x80).
        val a = (alpha.coerceIn(0f, 1f) * 255f).roundToInt()
        return (a shl 24) or (rgb and 0x00FFFFFF)
    }

    /** Multiplies existing alpha by `alpha`, for colours carrying their own. */
    private fun scaled(argb: Int, alpha: Float): Int {
        // This multiplies the colour's own alpha. For example, SHADOW's 0x66 (102) at 0.5 becomes
        // 51.
        val a = ((argb ushr 24) and 0xFF) * alpha.coerceIn(0f, 1f)
        return (a.roundToInt() shl 24) or (argb and 0x00FFFFFF)
    }

    /** Distance in whole metres. */
    internal fun distanceText(distance: Double) = "${distance.roundToInt()}m"

    private fun ageText(ping: Ping, now: Long): String {
        // The same 8000 ms lifetime gives the creation time. The age never goes below zero, even
        // if the clock is behind.
        val seconds = ((now - (ping.expiresAt - 8_000L)) / 1000L).coerceAtLeast(0L)
        return when {
            seconds < 1 -> "just now"
            seconds < 60 -> "${seconds}s ago"
            else -> "${seconds / 60}m ago"
        }
    }

    /** Vertical separation from the viewer, or null when it is not worth mentioning. */
    private fun heightText(delta: Double): String? {
        if (abs(delta) < MIN_HEIGHT_DELTA) return null
        // A positive delta means the target is above the viewer. For example, 2.4 reads "↑2".
        return (if (delta > 0) "↑" else "↓") + "${abs(delta).roundToInt()}"
    }

    /** Smoothstep, so cards ease in and out of the open rather than moving linearly. */
    internal fun ease(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        // For example, ease(0.25) = 0.15625 and ease(0.5) = 0.5; the result is always between 0f
        // and 1f.
        return c * c * (3f - 2f * c)
    }

    /**
     * One marker: the pin with its label and reply row, and the information card while
     * hovered; offscreen, the pin on the screen edge with a chevron pointing toward the ping.
     */
    private fun drawMarker(canvas: PingCanvas, frame: Frame, now: Long) {
        val ping = frame.ping
        val point = frame.point
        val distance = frame.distance
        val alpha = frame.alpha
        if (alpha < 0.05f) {
            // A marker too faint to draw also drops its heading, so it eases in afresh.
            headings.remove(ping.id)
            return
        }

        val userScale = PolyPlusPartyConfig.pingMarkerScale / 100f
        // Scale drops by 1 per 160 blocks from 1.15, so it reaches the 0.75 floor at 64 blocks.
        // For example, 32 blocks gives 0.95. The user's percentage multiplies in after the clamp.
        val scale = ((NEAR_SCALE - (distance / SCALE_FALLOFF).toFloat())
            .coerceIn(FAR_SCALE, NEAR_SCALE)) * userScale
        val rim = withAlpha(getColor(ping.kind), alpha)

        if (point.onScreen) {
            headings.remove(ping.id) // no pointer, so the next one eases in from straight on
            val cx = point.x.roundToInt()
            val cy = point.y.roundToInt()
            // At scale 1 the half size is 10; at 0.75 it would be 7.5, which rounds to 8, also the
            // floor.
            val pin = (PIN_HALF * scale).roundToInt().coerceAtLeast(MIN_PIN_HALF)
            // Shadow, coloured rim, dark centre.
            diamond(canvas, cx, cy + 1, pin + 1, scaled(SHADOW, alpha))
            diamond(canvas, cx, cy, pin, rim)
            // The dark centre is pin - 3, leaving the 2 px rim plus one pixel.
            diamond(canvas, cx, cy, pin - RING_WIDTH - 1, scaled(SURFACE, alpha))
            drawIcon(canvas, ping.kind, cx, cy, pin, alpha)
            // The label fades out as the card opens.
            val open = ease(expansion[ping.id] ?: 0f)
            val drawAlpha = alpha * (1f - open)
            if (drawAlpha >= 0.05f) {
                val top = cy + pin + LABEL_GAP
                drawPlate(canvas, cx, top, listOf(distanceText(distance) to WHITE), drawAlpha)
                if (ping.replies.isNotEmpty()) {
                    drawReplies(
                        canvas, ping.replies, cx,
                        top + canvas.lineHeight + PLATE_PAD_Y * 2 + 1 + ROW_GAP, drawAlpha
                    )
                }
            }
            // The card is drawn only once it is at least 5% visible.
            if (alpha * open >= 0.05f) drawCard(canvas, frame, cx, cy, pin, open, now)
            return
        }

        // Offscreen: a pointer on the edge showing where the pin is.
        val guiW = PingProjection.guiWidth()
        val guiH = PingProjection.guiHeight()
        // Rotate smoothly rather than snapping as the nearest edge flips between frames.
        val target = heading(ping.id, atan2(point.dirY, point.dirX), now)
        val dx = cos(target)
        val dy = sin(target)

        val pin = (PIN_HALF * scale).roundToInt().coerceAtLeast(MIN_PIN_HALF)
        // The margins keep the pin, chevron, label and reply row on screen.
        val reach = pin + CHEVRON_GAP + (CHEVRON_LENGTH * scale).roundToInt()
        val plate = distanceText(distance)
        val labelHeight = canvas.lineHeight + PLATE_PAD_Y * 2
        val band = canvas.width(plate) / 2 + PLATE_PAD_X
        // The horizontal margin is the larger of the pointer's reach and half the label width, so
        // neither runs off the side.
        val margin = EDGE_MARGIN + max(reach, band)
        val rowSpace = if (ping.replies.isEmpty()) 0 else 1 + ROW_GAP + REPLY_ROW_HEIGHT
        // The vertical margin covers the pin, plate and reply row, and clampToEdge applies it at
        // the top and bottom alike.
        val below = EDGE_MARGIN + reach + labelHeight + rowSpace
        val (px, py) = clampToEdge(dx, dy, guiW, guiH, margin.toFloat(), below.toFloat())
        val cx = px.roundToInt()
        val cy = py.roundToInt()

        // The pin itself, then the chevron pointing toward the ping.
        diamond(canvas, cx, cy + 1, pin + 1, scaled(SHADOW, alpha))
        diamond(canvas, cx, cy, pin, rim)
        diamond(canvas, cx, cy, pin - RING_WIDTH - 1, scaled(SURFACE, alpha))

        drawIcon(canvas, ping.kind, cx, cy, pin, alpha)

        // The diamond's edge is |x| + |y| = pin. Going straight right this gives pin; going
        // diagonally it gives pin / 1.414.
        val back = pin / (abs(dx) + abs(dy)) // distance from the centre to the diamond's edge along the heading
        drawChevron(canvas, cx.toFloat(), cy.toFloat(), dx, dy, back, scale, rim, alpha)

        // Screen y grows downward, so dy > 0.6 means the pointer is near the bottom. The plate
        // then goes above the pin.
        val plateY = if (dy > LABEL_FLIP) cy - pin - LABEL_GAP - labelHeight else cy + pin + LABEL_GAP
        drawPlate(canvas, cx, plateY, listOf(plate to WHITE), alpha)
        if (ping.replies.isNotEmpty()) {
            // When flipped, the reply row stacks above the plate instead of below it.
            val rowY = if (dy > LABEL_FLIP) plateY - 1 - ROW_GAP - REPLY_ROW_HEIGHT
                else plateY + labelHeight + 1 + ROW_GAP
            drawReplies(canvas, ping.replies, cx, rowY, alpha)
        }
    }

    /** The heads row's fallback: one type glyph and a count per reply present, wheel order. */
    internal fun replyGroups(replies: List<PingResponse>): List<Pair<PingReply, Int>> = WHEEL_REPLIES.mapNotNull { reply ->
        replies.count { it.reply == reply }.takeIf { it > 0 }?.let { reply to it }
    }

    /**
     * The reply row: one pixel-drawn head per person who replied, in the colour of what they
     * said. Folds into icon and count past [MAX_HEADS].
     */
    private fun drawReplies(canvas: PingCanvas, replies: List<PingResponse>, cx: Int, topY: Int, alpha: Float) {
        val heads = replies.size <= MAX_HEADS
        val groups = if (heads) emptyList() else replyGroups(replies)
        // A group is an 8px glyph, a 1px gap and its count.
        val width = if (heads) replies.size * HEAD_CELL + (replies.size - 1) * HEAD_GAP
        else groups.sumOf { 9 + canvas.width(it.second.toString()) } + (groups.size - 1) * GROUP_GAP
        val half = width / 2 + ROW_PAD_X
        val bottom = topY + REPLY_ROW_HEIGHT
        // A plate with cut corners, like the labels.
        val plate = scaled(PLATE, alpha)
        canvas.fill(cx - half, topY + 1, cx + half, bottom - 1, plate)
        canvas.fill(cx - half + 1, topY, cx + half - 1, topY + 1, plate)
        canvas.fill(cx - half + 1, bottom - 1, cx + half - 1, bottom, plate)
        var x = cx - width / 2
        val y = topY + ROW_PAD_Y
        if (heads) {
            for (response in replies) {
                drawHead(canvas, response, x, y, alpha)
                x += HEAD_CELL + HEAD_GAP
            }
        } else for ((reply, count) in groups) {
            val color = withAlpha(getColor(reply), alpha)
            val gx = x + 4
            val gy = y + 5
            replyIconRects(reply) { x0, y0, x1, y1 ->
                canvas.fill(gx + x0, gy + y0, gx + x1, gy + y1, color)
            }
            val glyph = count.toString()
            canvas.text(glyph, x + 8 + 1, y + 1, withAlpha(WHITE, alpha))
            x += 9 + canvas.width(glyph) + GROUP_GAP
        }
    }

    /** One reply face: a cell in the colour of the reply, with the 8x8 face inside it. */
    private fun drawHead(canvas: PingCanvas, response: PingResponse, x: Int, y: Int, alpha: Float) {
        val rim = HEAD_CELL
        canvas.fill(x, y, x + rim, y + rim, withAlpha(getColor(response.reply), alpha))
        val face = PingFaces.pixels(response.from)
        if (face == null) {
            // No face yet: a flat cell in the player's placeholder colour.
            canvas.fill(
                x + 1, y + 1, x + rim - 1, y + rim - 1,
                scaled(PingFaces.placeholder(response.from), alpha)
            )
            return
        }
        // One argb per pixel, row by row across 8 columns; fully transparent pixels are skipped.
        for (i in face.indices) {
            val argb = face[i]
            // Fully transparent pixels are skipped, so the reply colour shows through.
            if (argb ushr 24 == 0) continue
            // Row-major over 8 columns: index 9 is column 1, row 1, offset inside the 1 px rim.
            val px = x + 1 + (i % 8)
            val py = y + 1 + (i / 8)
            canvas.fill(px, py, px + 1, py + 1, scaled(argb, alpha))
        }
    }

    /** The name a reply line shows for whoever sent it. */
    internal fun replierName(player: String): String =
        if (PartyRepository.isSelf(player)) "You" else nameOf(player) ?: "Party member"

    /** Every line of a ping card, in order, with the colour the card draws it in. */
    internal fun cardLines(frame: Frame, live: class_1799?, now: Long): List<Pair<String, Int>> {
        val ping = frame.ping
        val what = when {
            live != null -> stackName(live).let {
                val count = stackCount(live)
                if (count > 1) "$it ×$count" else it
            }
            // Otherwise the ping's own label.
            else -> PingTargeting.localLabel(ping.label)
        }
        val headline = if (what.isNullOrBlank()) getTitle(ping.kind) else "${getTitle(ping.kind)} · $what"
        val who = if (ping.own) "You" else senderName(ping)
        val lines = ArrayList<Pair<String, Int>>(4)
        lines.add(headline to WHITE)
        lines.add(listOfNotNull(who, ageText(ping, now)).joinToString(" · ") to DETAIL)
        lines.add(listOfNotNull(distanceText(frame.distance), heightText(frame.heightDelta)).joinToString(" · ") to DETAIL)
        // Who answered and with what, capped at MAX_REPLY_LINES.
        for (reply in ping.replies.take(MAX_REPLY_LINES)) {
            lines.add("${replierName(reply.from)}: ${getTitle(reply.reply)}" to DETAIL)
        }
        if (ping.replies.size > MAX_REPLY_LINES) {
            lines.add("+${ping.replies.size - MAX_REPLY_LINES} more" to DETAIL)
        }
        // What tapping Ping does for this pin.
        if (ping.own) lines.add("Tap Ping to remove" to HINT)
        else if (PartyPings.canReply(ping)) {
            // A second tap takes back your own reply.
            val retracts = ping.replies.any { PartyRepository.isSelf(it.from) && it.reply == PingReply.COMING }
            lines.add((if (retracts) "Tap Ping to take back your reply" else "Tap Ping to reply, hold for more") to HINT)
        }
        return lines
    }

    /**
     * The information card, shown in place of the label while a pin is hovered. Opens by
     * growing from the point on its edge nearest the pin.
     */
    private fun drawCard(canvas: PingCanvas, frame: Frame, cx: Int, cy: Int, pin: Int, t: Float, now: Long) {
        val ping = frame.ping
        // Resolved each frame, so the icon follows the item entity while the card is open.
        val live = if (ping.target?.type == PingTargetType.ITEM) itemOf(frame.entity) else null
        val stack = live ?: ping.target?.takeIf { it.type == PingTargetType.BLOCK }?.id?.let { blockStack(it) }
        val lines = cardLines(frame, live, now)

        val step = canvas.lineHeight + 1
        val stackWidth = if (stack != null) ICON_SIZE + ICON_GAP else 0
        val wide = lines.maxOf { canvas.width(it.first) }
        val deep = lines.size * step - 1
        // The icon sets the content height when it is taller than the text.
        val tall = if (stack != null) max(deep, ICON_SIZE) else deep
        val cardW = CARD_PAD_X * 2 + ACCENT_WIDTH + stackWidth + wide
        val cardH = CARD_PAD_Y * 2 + tall

        val screenW = PingProjection.guiWidth().toInt()
        val screenH = PingProjection.guiHeight().toInt()
        // Below the pin, or above it when it would run off the bottom edge.
        var top = cy + pin + LABEL_GAP
        // A card that would run off the bottom goes above the pin, before the clamp.
        if (top + cardH > screenH - CARD_MARGIN) top = cy - pin - LABEL_GAP - cardH
        // The upper bound is floored at CARD_MARGIN because coerceIn throws when max < min, which
        // happens when the card is taller than the screen.
        top = top.coerceIn(CARD_MARGIN, (screenH - CARD_MARGIN - cardH).coerceAtLeast(CARD_MARGIN))
        // Floored the same way for a card wider than the screen.
        val left = (cx - cardW / 2).coerceIn(CARD_MARGIN, (screenW - CARD_MARGIN - cardW).coerceAtLeast(CARD_MARGIN))

        val alpha = frame.alpha * t
        val s = CARD_START_SCALE + (1f - CARD_START_SCALE) * t
        // No transform is pushed once the card is at full size.
        val scaling = s < 0.999f
        // The scale point: the pin's column, on the card edge facing the pin.
        val px = if (scaling) cx.coerceIn(left, left + cardW) else 0
        // top > cy means the card sits below the pin, so it grows from its top edge; otherwise it
        // grows from its bottom edge.
        val py = if (scaling) (if (top > cy) top else top + cardH) else 0
        if (scaling) canvas.push(px, py, s)

        // Everything below is drawn relative to the scale point.
        val l = left - px
        val tp = top - py
        val r = l + cardW
        val b = tp + cardH
        val plate = scaled(CARD, alpha)
        canvas.fill(l + 1, b, r - 1, b + 1, scaled(SHADOW, alpha))
        canvas.fill(l + 1, tp, r - 1, tp + 1, plate)
        canvas.fill(l, tp + 1, r, b - 1, plate)
        canvas.fill(l + 1, b - 1, r - 1, b, plate)
        // Accent strip in the kind colour.
        canvas.fill(l + 1, tp + 2, l + 1 + ACCENT_WIDTH, b - 2, withAlpha(getColor(ping.kind), alpha))

        val contentX = l + CARD_PAD_X + ACCENT_WIDTH
        val contentY = tp + CARD_PAD_Y
        // The item icon is left out until the card is at least half opaque.
        if (stack != null && alpha >= 0.5f) {
            canvas.item(stack, contentX, contentY + (tall - ICON_SIZE) / 2)
        }
        val textX = contentX + stackWidth
        // Text is centred vertically when the icon is taller than the lines.
        val textY = contentY + (tall - deep) / 2
        for ((index, line) in lines.withIndex()) {
            val (text, colour) = line
            canvas.text(text, textX, textY + index * step, withAlpha(colour, alpha))
        }
        if (scaling) canvas.pop()
    }

    /**
     * Eases a pin's pointer toward `target` each frame instead of flipping between the angles
     * the nearest edge moves through as you look around. Eased along the shorter arc, and
     * remembered per ping id.
     */
    internal fun heading(id: String, target: Float, now: Long): Float {
        val held = headings[id]
        if (held == null || Motion.reduced) {
            headings[id] = Heading(target, now)
            return target
        }
        // Elapsed time is capped at 250 ms. The step is 1 - exp(-elapsed / 70): 16 ms covers about
        // 20% of the remaining turn, 70 ms about 63%, and 250 ms about 97%.
        val elapsed = (now - held.at).coerceIn(0, 250).toFloat()
        val turn = PingProjection.wrap(target - held.angle)
        held.angle = PingProjection.wrap(held.angle + turn * (1f - exp(-elapsed / HEADING_EASE_MS)))
        held.at = now
        return held.angle
    }

    /** The kind glyph drawn in white on the dark centre, so the pin reads as a kind. */
    private fun drawIcon(canvas: PingCanvas, kind: PingKind, cx: Int, cy: Int, pin: Int, alpha: Float) {
        // Sized from the dark centre, on the glyph's 8x8 grid.
        val span = pin - RING_WIDTH - 1
        // One glyph unit is span / 8, at least 1. For example, pin 10 gives span 7 and unit 1 (not
        // small), while pin 8 gives span 5 and uses the small glyph.
        val unit = (span / 8).coerceAtLeast(1)
        val small = span < 7
        // A drop shadow one pixel down and right, then the glyph.
        val shadow = scaled(ICON_SHADOW, alpha)
        val ink = withAlpha(WHITE, alpha)
        pingIconRects(kind, small) { x0, y0, x1, y1 ->
            canvas.fill(cx + x0 * unit + 1, cy + y0 * unit + 1, cx + x1 * unit + 1, cy + y1 * unit + 1, shadow)
        }
        pingIconRects(kind, small) { x0, y0, x1, y1 ->
            canvas.fill(cx + x0 * unit, cy + y0 * unit, cx + x1 * unit, cy + y1 * unit, ink)
        }
    }

    /**
     * Draws label lines on a background plate. Each line draws at its own colour, so the
     * distance stays white while the words under it hold back.
     */
    private fun drawPlate(canvas: PingCanvas, cx: Int, top: Int, lines: List<Pair<String, Int>>, alpha: Float) {
        val filled = lines.filter { it.first.isNotEmpty() }
        if (filled.isEmpty()) return
        val width = filled.maxOf { canvas.width(it.first) }
        val half = width / 2 + PLATE_PAD_X
        val band = canvas.lineHeight + 1
        // For one line, bottom is top + lineHeight + 4; the cut-corner rows then add one pixel
        // above and below.
        val bottom = top + band * filled.size + PLATE_PAD_Y * 2 - 1

        // A plate with cut corners.
        val plate = scaled(PLATE, alpha)
        canvas.fill(cx - half, top, cx + half, bottom, plate)
        canvas.fill(cx - half + 1, top - 1, cx + half - 1, top, plate)
        canvas.fill(cx - half + 1, bottom, cx + half - 1, bottom + 1, plate)
        for ((i, line) in filled.withIndex()) {
            val (text, colour) = line
            val y = top + PLATE_PAD_Y + i * band
            canvas.text(text, cx - canvas.width(text) / 2, y, withAlpha(colour, alpha))
        }
    }

    /**
     * Where on the screen a pointer sits for direction (dx, dy): on the ray from the centre,
     * where it meets the screen rectangle shrunk by the margins.
     */
    internal fun clampToEdge(dx: Float, dy: Float, width: Float, height: Float, marginX: Float, marginY: Float): Pair<Float, Float> {
        // Floored at 1 so margins larger than half the screen still leave a usable range.
        val halfX = ((width / 2f) - marginX).coerceAtLeast(1f)
        val halfY = ((height / 2f) - marginY).coerceAtLeast(1f)
        // The ray meets whichever rectangle edge it reaches first.
        val tx = if (abs(dx) > 1e-4f) halfX / abs(dx) else Float.MAX_VALUE
        val ty = if (abs(dy) > 1e-4f) halfY / abs(dy) else Float.MAX_VALUE
        val t = min(tx, ty)
        // For example, on a 400 x 300 screen with margins 30 and 50, halfX is 170 and halfY is
        // 100. Direction (0.6, 0.8) gives tx 283 and ty 125, so the pointer lands at (275, 250).
        return (width / 2f + dx * t) to (height / 2f + dy * t)
    }

    private fun drawChevron(
        canvas: PingCanvas,
        cx: Float,
        cy: Float,
        dx: Float,
        dy: Float,
        inset: Float,
        scale: Float,
        colour: Int,
        alpha: Float,
    ) {
        // Starts just past the pin's edge.
        val pull = inset + CHEVRON_GAP
        val length = CHEVRON_LENGTH * scale
        val halfWidth = CHEVRON_HALF_WIDTH * scale
        // (px, py) is the heading turned a quarter turn, across the chevron's base.
        val px = -dy
        val py = dx

        val tipX = cx + dx * (pull + length)
        val tipY = cy + dy * (pull + length)
        val baseX = cx + dx * pull
        val baseY = cy + dy * pull
        val l1x = baseX + px * halfWidth
        val l1y = baseY + py * halfWidth
        val l2x = baseX - px * halfWidth
        val l2y = baseY - py * halfWidth

        // A shade underneath first, so the arrow reads against the world.
        val shade = scaled(SHADOW, alpha)
        // The shade is the same triangle one pixel lower.
        triangle(canvas, tipX, tipY + 1f, l1x, l1y + 1f, l2x, l2y + 1f, shade)
        triangle(canvas, tipX, tipY, l1x, l1y, l2x, l2y, colour)
    }

    /**
     * A diamond with half size `half`: pixel-stepped in Minecraft-style themes, rounded and
     * antialiased otherwise.
     */
    private fun diamond(canvas: PingCanvas, cx: Int, cy: Int, half: Int, colour: Int) {
        if (half <= 0) return
        val sharp = OneConfigTheme.active?.let { isMinecraftStyle(it) } == true
        return if (sharp) sharpDiamond(canvas, cx, cy, half, colour)
        else roundedDiamond(canvas, cx, cy, half, colour)
    }

    /** Hard pixel-stepped rows. */
    private fun sharpDiamond(canvas: PingCanvas, cx: Int, cy: Int, half: Int, colour: Int) {
        for (r in -half until half) {
            // Rows run from -half to half - 1. Both middle rows are 2 * half wide and the outer
            // rows 2 px wide, 2 * half rows in all.
            val width = half - (if (r < 0) -r - 1 else r)
            if (width > 0) canvas.fill(cx - width, cy + r, cx + width, cy + r + 1, colour)
        }
    }

    /** Diamond with rounded corners: each row's solid pixels, then antialiased edge pixels
     *  weighted by how much of them the shape covers. */
    private fun roundedDiamond(canvas: PingCanvas, cx: Int, cy: Int, half: Int, colour: Int) {
        val cornerSize = half * CORNER_ROUNDING
        // The straight sides stop cornerSize * √2 short of each tip, where the corner arcs take
        // over.
        val core = half - cornerSize * SQRT2 // where the straight sides give way to the corners
        for (r in -half until half) {
            val y = abs(r + 0.5f)
            var full = 0
            // This counts pixels fully covered from the centre outward, drawn as one solid run.
            while (full < half && roundedCoverage(full + 0.5f, y, core, cornerSize) >= 0.999f) full++
            if (full > 0) canvas.fill(cx - full, cy + r, cx + full, cy + r + 1, colour)
            for (i in full until half) {
                val fade = roundedCoverage(i + 0.5f, y, core, cornerSize)
                if (fade < 0.02f) break // the diamond side: nothing left, by convexity
                val tone = scaled(colour, fade)
                canvas.fill(cx + i, cy + r, cx + i + 1, cy + r + 1, tone)
                canvas.fill(cx - i - 1, cy + r, cx - i, cy + r + 1, tone)
            }
        }
    }

    /** How much of the pixel centred at (x, y) the rounded diamond covers, 0f to 1f. */
    private fun roundedCoverage(x: Float, y: Float, core: Float, corner: Float): Float {
        val sum = x + y
        // Inside the straight band, this is the signed distance to the line x + y = core. Past it,
        // it is the distance to the segment from (0, core) to (core, 0). The shape is that diamond
        // grown by the corner radius.
        val signed = if (sum <= core) (sum - core) / SQRT2 else {
            val along = (x - (sum - core) / 2f).coerceIn(0f, core)
            val dx = x - along
            val dy = y - (core - along)
            sqrt(dx * dx + dy * dy)
        }
        // A pixel centred exactly on the boundary gets 0.5, then coverage ramps over one pixel
        // either side.
        return (0.5f - (signed - corner)).coerceIn(0f, 1f)
    }

    private fun triangle(
        canvas: PingCanvas,
        x0: Float,
        y0: Float,
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        colour: Int,
    ) {
        val xs = floatArrayOf(x0, x1, x2)
        val ys = floatArrayOf(y0, y1, y2)
        val top = floor(min(y0, min(y1, y2))).toInt()
        val bottom = ceil(max(y0, max(y1, y2))).toInt()
        for (y in top until bottom) {
            val row = y + 0.5f
            var left = Float.MAX_VALUE
            var right = -Float.MAX_VALUE
            for (i in 0 until 3) {
                val j = (i + 1) % 3
                val ya = ys[i]
                val yb = ys[j]
                // The half-open test counts a vertex lying on a row centre for only one of its
                // edges.
                if ((row < ya) == (row < yb)) continue // the edge does not cross this row
                val t = (row - ya) / (yb - ya)
                val x = xs[i] + t * (xs[j] - xs[i])
                if (x < left) left = x
                if (x > right) right = x
            }
            // A row that no edge crosses leaves left > right and is skipped.
            if (left > right) continue
            val l = left.roundToInt()
            val r = right.roundToInt()
            if (r > l) canvas.fill(l, y, r, y + 1, colour)
        }
    }

    /** One marker's state for this frame. */
    class Frame(
        val ping: Ping,
        val point: ScreenPoint,
        val distance: Double,
        val heightDelta: Double,
        val entity: class_1297?,
        val alpha: Float
    )

}
