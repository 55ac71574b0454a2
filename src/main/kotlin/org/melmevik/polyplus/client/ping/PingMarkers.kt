package org.melmevik.polyplus.client.ping

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/**
 * Screen-space markers for party pings. Each one is the kind's glyph with its distance
 * beneath; off-screen pings clamp to the window edge with a chevron pointing at them.
 *
 * [render] assembles a [Frame] per visible ping and hands the ordered list to [drawMarker],
 * which only draws.
 */
object PingMarkers {

    /** Fade-in ramp at birth, in ms. */
    private const val FADE_IN_MS = 150L

    /** Fade-out ramp before expiry, in ms. */
    private const val FADE_OUT_MS = 500L

    /** Inset from the window edge for off-screen markers. */
    const val EDGE_MARGIN = 6

    /** Gap between the glyph's edge and the chevron's base, in GUI px. */
    const val CHEVRON_GAP = 2

    /** Chevron base-to-tip length, in GUI px. */
    const val CHEVRON_LENGTH = 5f

    /** Chevron half-base width, in GUI px. */
    const val CHEVRON_HALF_WIDTH = 4.5f

    /** Gap between a marker's glyph and its label plate, in GUI px. */
    const val LABEL_GAP = 3

    /** Off-screen label direction above which the plate flips above the glyph. */
    const val LABEL_FLIP = 0.6f

    /** Horizontal padding inside the label plate, in GUI px. */
    const val PLATE_PAD_X = 3

    /** Vertical padding inside the label plate, in GUI px. */
    const val PLATE_PAD_Y = 2

    /** Heading slew time constant, in ms. */
    private const val HEADING_EASE_MS = 70f

    /** Marker scale when right next to the ping. */
    const val NEAR_SCALE = 1.15f

    /** Marker scale once it is falloff-distance away. */
    const val FAR_SCALE = 0.75f

    /** Distance from [NEAR_SCALE] to [FAR_SCALE], in metres. */
    const val SCALE_FALLOFF = 160.0

    /** Screen-distance (GUI px) within which the nearest marker expands; leaving needs [HOVER_EXIT]. */
    private const val HOVER_ENTER = 24f
    private const val HOVER_EXIT = 30f

    /** Time for a card's expansion to play in or out, in ms. */
    private const val EXPAND_MS = 100f

    /** Scale a card starts from while it reveals. */
    const val CARD_START_SCALE = 0.9f

    /** Card padding, in GUI px. */
    private const val CARD_PAD_X = 4
    private const val CARD_PAD_Y = 3

    /** Gap between the card's title line and its detail lines, in GUI px. */
    private const val TITLE_GAP = 2

    /** Minimum gap between a card and the screen edge, in GUI px. */
    const val CARD_MARGIN = 4

    /** Icon widget footprint and the gap before the text column, in GUI px. */
    const val ICON_SIZE = 16

    const val ICON_GAP = 4

    /** Height differences smaller than this are left out of the place text. */
    private const val MIN_HEIGHT_DELTA = 2.0

    private const val TOOLTIP_BG = 0xF0100010.toInt()
    private const val TOOLTIP_BORDER_TOP = 0x505000FF
    private const val TOOLTIP_BORDER_BOTTOM = 0x5028007F
    private const val SHADOW = 0x66000000
    const val WHITE = 0xFFFFFF

    /** Most replies drawn as heads before the row switches to grouped counts. */
    const val MAX_HEADS = 3
    const val ROW_GAP = 2
    const val HEAD_CELL = 10
    const val HEAD_GAP = 2
    const val GROUP_GAP = 4
    private const val ROW_PAD_Y = 1
    private const val REPLY_ROW_HEIGHT = 12

    /** Reply lines shown on a card before the rest collapse into "+N more". */
    private const val MAX_REPLY_LINES = 4

    /** Furthest a network-id target may be from the ping's last spot, in blocks. */
    private const val NETWORK_MATCH = 24.0

    private val lastPositions = HashMap<String, DoubleArray>()

    /** Ids whose entity target went invisible; the ping falls back to its coords. */
    private val lostTargets = HashSet<String>()

    /** Senders already asked for through the name cache, so they are requested only once. */
    private val requestedNames = HashSet<String>()

    private val headings = HashMap<String, Heading>()

    /** Expand progress per marker id; 0 collapsed ... 1 fully expanded. */
    private val expansion = HashMap<String, Float>()

    /** The marker nearest the screen centre this frame; it takes the in-place hover card. */
    private var hoveredId: String? = null

    /** Timestamp of the previous [render] frame, for the expansion step. */
    private var lastFrameAt = 0L

    /**
     * Per-ping data for one render frame: the projected position plus the facts the card
     * shows, resolved once so [drawMarker] never re-derives them.
     */
    class Frame(
        val ping: Ping,
        val point: ScreenPoint,
        /** Distance from the viewer to the marker, in metres. */
        val distance: Double,
        /** Marker height minus the viewer's eye height, in metres. */
        val heightDelta: Double,
        val entity: Entity?,
        val alpha: Float,
    )

    /** Draws every visible ping's marker for this frame. */
    @JvmStatic
    fun render(graphics: GuiGraphicsExtractor?, partialTicks: Float) {
        PingInput.ensureStarted()
        val pings = visiblePings()
        if (pings.isEmpty()) {
            // With no pings, all per-marker state is dropped. lastFrameAt returns to 0 so the next
            // expansion step is 0.
            if (lastPositions.isNotEmpty()) lastPositions.clear()
            if (lostTargets.isNotEmpty()) lostTargets.clear()
            if (headings.isNotEmpty()) headings.clear()
            if (expansion.isNotEmpty()) expansion.clear()
            hoveredId = null
            lastFrameAt = 0L
            return
        }
        // Markers hide together with the HUD.
        val mc = Minecraft.getInstance()
        /**
         * Returns before pruning, so cached state survives while the HUD is hidden. Only the hover
         * is cleared.
         */
        if (mc.gui.hud.isHidden) {
            hoveredId = null
            return
        }
        val canvas = PingCanvas(graphics)
        val entities = trackedEntities(pings)
        val now = System.currentTimeMillis()
        /**
         * Returns before pruning, so no state is dropped on a frame without a camera.
         */
        val viewer = viewerPosition(partialTicks) ?: return // no camera yet
        // Drop slew/expand/loss state for pings that expired or were removed.
        val ids = pings.mapTo(HashSet()) { it.id }
        lastPositions.keys.retainAll(ids)
        lostTargets.retainAll(ids)
        headings.keys.retainAll(ids)
        expansion.keys.retainAll(ids)
        val frames = pings.mapNotNull { ping ->
            val pos = position(ping, entities, partialTicks)
            // Pings that do not project are skipped this frame but keep their cached state.
            val point = PingProjection.project(pos[0], pos[1], pos[2], partialTicks) ?: return@mapNotNull null
            val dx = pos[0] - viewer[0]
            val dy = pos[1] - viewer[1]
            val dz = pos[2] - viewer[2]
            Frame(
                ping = ping,
                point = point,
                distance = sqrt(dx * dx + dy * dy + dz * dz),
                heightDelta = pos[3] - viewer[1],
                entity = entities[ping.id],
                alpha = alpha(ping, now),
            )
        }
        val hovered = pickHovered(frames)
        hoveredId = hovered?.ping?.id
        advanceExpansion(frames, now)
        // The hovered marker paints last, above everything; the rest are ordered by expansion.
        frames.sortedWith(compareBy<Frame> { if (it == hovered) 2f else expansion[it.ping.id] ?: 0f })
            .forEach { drawMarker(canvas, it, now) }
    }

    /** The ping whose marker is currently hovered. */
    internal fun hoveredPing(): Ping? {
        // Looked up again in the current list, so a removed or hidden ping yields null even if its
        // id lingers.
        val id = hoveredId ?: return null
        return visiblePings().firstOrNull { it.id == id }
    }

    /** Pings the current settings let us render. */
    internal fun visiblePings(): List<Ping> {
        if (!PolyPlusPartyConfig.pingsEnabled) return emptyList()
        val all = PartyPings.pings.value
        return if (PolyPlusPartyConfig.pingsShowOthers) all else all.filter(Ping::own)
    }

    /** Where [ping] projects on screen this instant, or null when it does not. */
    internal fun screenPosition(ping: Ping, partialTicks: Float): ScreenPoint? {
        // Resolving entities here can mark the target lost as a side effect, just as render()
        // does.
        val target = position(ping, trackedEntities(listOf(ping)), partialTicks)
        return PingProjection.project(target[0], target[1], target[2], partialTicks)
    }

    /** [id]'s current expansion, 0..1. */
    internal fun expansionOf(id: String): Float = expansion[id] ?: 0f

    /** Drops a marker's heading. */
    internal fun forgetHeading(id: String) {
        headings.remove(id)
    }

    private fun alpha(ping: Ping, now: Long): Float {
        if (Motion.getReduced()) return 1f
        // Birth is taken as 8000 ms before expiry. With expiresAt 10 000, now 2075 gives fadeIn
        // 0.5, and now 9750 gives fadeOut 0.5. The lower of the two wins.
        val fadeIn = ((now - (ping.expiresAt - 8000L)).toFloat() / FADE_IN_MS).coerceIn(0f, 1f)
        val fadeOut = ((ping.expiresAt - now).toFloat() / FADE_OUT_MS).coerceIn(0f, 1f)
        return min(fadeIn, fadeOut)
    }

    /** On-screen distance from [frame]'s marker to the centre anchor; off-screen/faded never hover. */
    private fun hoverDistance(frame: Frame, centerX: Float, centerY: Float): Float {
        if (!frame.point.onScreen || frame.alpha < 0.05f) return Float.MAX_VALUE
        val dx = frame.point.x.roundToInt() - centerX
        val dy = frame.point.y.roundToInt() - centerY
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * The marker nearest the screen centre, with hysteresis so it does not flicker at the
     * threshold. The thresholds scale with the marker size setting.
     */
    private fun pickHovered(frames: List<Frame>): Frame? {
        val centerX = PingProjection.guiWidth() / 2f
        val centerY = PingProjection.guiHeight() / 2f
        val userScale = PolyPlusPartyConfig.pingMarkerScale / 100f
        // Hysteresis: the current hover holds until it is 30 × scale px from centre, while a
        // newcomer must come within 24 × scale. At 100% that is 24 and 30 px, so a marker between
        // them keeps its state.
        hoveredId?.let { id ->
            frames.firstOrNull { it.ping.id == id }?.let { current ->
                if (hoverDistance(current, centerX, centerY) <= HOVER_EXIT * userScale) return current
            }
        }
        val nearest = frames.minByOrNull { hoverDistance(it, centerX, centerY) } ?: return null
        // An off-screen or faded frame scores Float.MAX_VALUE, so it can still be the minimum
        // here, but it never passes this threshold.
        return nearest.takeIf { hoverDistance(it, centerX, centerY) <= HOVER_ENTER * userScale }
    }

    /** Steps every card's expansion toward its target, dropping the ones fully collapsed. */
    private fun advanceExpansion(frames: List<Frame>, now: Long) {
        // The first frame after a reset steps 0. Elapsed time is capped at 100 ms, so a stall
        // moves expansion by at most 1.0, one full EXPAND_MS. A 16 ms frame steps 0.16.
        val step = if (lastFrameAt == 0L) 0f
        else (now - lastFrameAt).coerceIn(0L, 100L) / EXPAND_MS
        lastFrameAt = now
        frames.forEach { frame ->
            val id = frame.ping.id
            val target = if (id == hoveredId) 1f else 0f
            val current = expansion[id] ?: 0f
            val next = when {
                Motion.getReduced() -> target
                target > current -> min(target, current + step)
                else -> max(target, current - step)
            }
            // Fully collapsed entries are removed, so the map holds only markers with some
            // expansion.
            if (next <= 0f) expansion.remove(id) else expansion[id] = next
        }
    }

    // Entity targets resolve by UUID through the level, or else by their numeric network id.
    private fun trackedEntities(pings: List<Ping>): Map<String, Entity> {
        val wanted = pings.mapNotNullTo(HashSet()) { it.target?.entity }
        // Skips the level scan when no ping names either a UUID or a network id.
        if (wanted.isEmpty() && pings.none { it.target?.entityId != null }) return emptyMap()
        val found = HashMap<String, Entity>()
        val byUuid = HashMap<String, Entity>()
        val mc = Minecraft.getInstance()
        val level: ClientLevel = mc.level ?: return found
        if (wanted.isNotEmpty()) {
            for (entity in level.entitiesForRendering()) {
                if (entity.isRemoved) continue
                val uuid = entity.uuid.toString()
                if (uuid in wanted) byUuid[uuid] = entity
            }
        }
        for (ping in pings) {
            val target = ping.target ?: continue
            // A lost target is never resolved again while its id survives. Only pruning in
            // render() or the empty-list reset forgets it.
            if (ping.id in lostTargets) continue
            val entity = target.entity?.let { byUuid[it] }
                ?: target.entityId?.let { networkEntity(ping, it) }
                ?: continue
            // An invisible target is no longer followed; the ping keeps its last coordinates.
            if (entity.isInvisible) {
                lostTargets.add(ping.id)
                continue
            }
            found[ping.id] = entity
        }
        return found
    }

    /** Resolves a numeric network id while it plausibly still is the ping's target. */
    private fun networkEntity(ping: Ping, id: Int): Entity? {
        val mc = Minecraft.getInstance()
        val level = mc.level ?: return null
        val resolved = level.getEntity(id)?.takeUnless { it.isRemoved } ?: return null
        val entity = PingTargeting.owner(resolved)
        // Same top point as position()'s index 1, so it compares like with like against
        // lastPositions, or against the ping's own coords when nothing is cached.
        val top = entity.y + entity.bbHeight + 0.25
        val last = lastPositions[ping.id]
        val dx = entity.x - (last?.get(0) ?: ping.x)
        val dy = top - (last?.get(1) ?: ping.y)
        val dz = entity.z - (last?.get(2) ?: ping.z)
        // Only accept an entity still close to where the ping last was.
        return entity.takeIf { dx * dx + dy * dy + dz * dz <= NETWORK_MATCH * NETWORK_MATCH }
    }

    /** `[x, y, z, markerY]`, cached so targets that vanish keep their last spot. */
    private fun position(ping: Ping, entities: Map<String, Entity>, partialTicks: Float): DoubleArray {
        val entity = entities[ping.id]
        if (entity != null) {
            val at = entity.getPosition(partialTicks)
            val markerY = at.y + entity.bbHeight / 2.0
            // Index 1 sits 0.25 above the bounding box and is what gets projected. Index 3 is
            // mid-height and only feeds heightDelta.
            val position = doubleArrayOf(at.x, at.y + entity.bbHeight + 0.25, at.z, markerY)
            lastPositions[ping.id] = position
            return position
        }
        // A target that stopped resolving keeps its last cached spot. Without a cache, the ping's
        // coords serve for both heights.
        return lastPositions[ping.id] ?: doubleArrayOf(ping.x, ping.y, ping.z, ping.y)
    }

    private fun viewerPosition(partialTicks: Float): DoubleArray? {
        val mc = Minecraft.getInstance()
        val camera: Entity = mc.cameraEntity ?: mc.player ?: return null
        val eye = camera.getEyePosition(partialTicks)
        return doubleArrayOf(eye.x, eye.y, eye.z)
    }

    private fun senderName(ping: Ping): String? =
        if (ping.own) null else nameOf(ping.from)

    /** A player's name from the level or the name cache; null while a lookup is pending. */
    private fun nameOf(from: String): String? {
        val mc = Minecraft.getInstance()
        mc.level?.players()
            ?.firstOrNull { PartyRepository.samePlayer(it.uuid.toString(), from) }
            ?.let { return it.name.string }
        PlayerNamesRepository.names.value[from]?.let { return it }
        // add() is true only the first time, so each sender is requested once. The set is never
        // cleared, so a lookup that never answers is not retried.
        if (requestedNames.add(from)) PlayerNamesRepository.resolve(listOf(from))
        return null
    }

    /** The stack a dropped item entity holds, if it is an item entity and not empty. */
    internal fun itemOf(entity: Entity?): ItemStack? =
        (entity as? ItemEntity)?.item?.takeUnless(ItemStack::isEmpty)

    private fun stackName(stack: ItemStack) = stack.hoverName.string

    private fun stackCount(stack: ItemStack) = stack.count

    private val blockStacks = HashMap<String, ItemStack?>()

    /** A block's stack for a block ping's card icon; null when it has no item form. */
    internal fun blockStack(id: String): ItemStack? {
        // containsKey separates a cached null (no item form) from an uncached id. The linear
        // registry scan then runs once per id.
        if (blockStacks.containsKey(id)) return blockStacks[id]
        val stack = BuiltInRegistries.BLOCK.firstOrNull { BuiltInRegistries.BLOCK.getKey(it).toString() == id }
            ?.let { ItemStack(it.asItem()) }?.takeUnless(ItemStack::isEmpty)
        blockStacks[id] = stack
        return stack
    }

    /** Swaps the alpha byte of an ARGB colour, leaving RGB intact. */
    private fun withAlpha(rgb: Int, alpha: Float): Int {
        // Replaces the colour's alpha byte. A full alpha of 1 gives 255.
        val a = (alpha.coerceIn(0f, 1f) * 255f).roundToInt()
        return (a shl 24) or (rgb and 0x00FFFFFF)
    }

    /** Multiplies an ARGB colour's alpha by [alpha]. */
    private fun scaled(argb: Int, alpha: Float): Int {
        // Multiplies the existing alpha byte. SHADOW's 0x66 (102) at alpha 0.5 becomes 51.
        val a = ((argb ushr 24) * alpha.coerceIn(0f, 1f)).roundToInt()
        return (a shl 24) or (argb and 0x00FFFFFF)
    }

    /** Distance label in whole metres. */
    internal fun distanceText(distance: Double): String = "${distance.roundToInt()}m"

    private fun ageText(ping: Ping, now: Long): String {
        // Uses the same 8000 ms birth offset as the fade-in. Five seconds left before expiry reads
        // as "3s ago"; a clock behind the birth time floors at 0, "just now".
        val seconds = ((now - (ping.expiresAt - 8000L)) / 1000L).coerceAtLeast(0L)
        return when {
            seconds < 1L -> "just now"
            seconds < 60L -> "${seconds}s ago"
            else -> "${seconds / 60L}m ago"
        }
    }

    private fun placeText(distance: Double, delta: Double): String {
        // The singular is used only when the distance rounds to exactly 1.
        val away = "${distance.roundToInt()} block${if (distance.roundToInt() == 1) "" else "s"} away"
        // Height differences under 2 m are left out. At 40.4 m away and 3.6 m above, it reads "40
        // blocks away, 4 up".
        if (abs(delta) < MIN_HEIGHT_DELTA) return away
        val where = if (delta > 0) "up" else "down"
        return "$away, ${abs(delta).roundToInt()} $where"
    }

    /** Smoothstep ease; maps linear reveal progress to the expand curve. */
    internal fun ease(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        // Smoothstep: 0.25 maps to 0.15625 and 0.5 to 0.5.
        return c * c * (3f - 2f * c)
    }

    private fun drawMarker(canvas: PingCanvas, frame: Frame, now: Long) {
        val ping = frame.ping
        val point = frame.point
        val distance = frame.distance
        val alpha = frame.alpha
        if (alpha < 0.05f) {
            // A faded-out marker also drops its heading and draws nothing.
            headings.remove(ping.id)
            return
        }
        val userScale = PolyPlusPartyConfig.pingMarkerScale / 100f
        // At 0 m the scale is 1.15 and at 32 m it is 0.95. From 64 m on, it stays at FAR_SCALE
        // before the user scale is applied.
        val scale = (NEAR_SCALE - (distance / SCALE_FALLOFF).toFloat())
            .coerceIn(FAR_SCALE, NEAR_SCALE) * userScale
        val ring = withAlpha(ping.kind.color, alpha)

        if (point.onScreen) {
            // An on-screen marker drops its heading, so on leaving the screen the chevron starts
            // at the true direction instead of slewing from a stale one.
            headings.remove(ping.id)
            val cx = point.x.roundToInt()
            val cy = point.y.roundToInt()
            val half = glyphHalf(scale)
            pin(canvas, ping.kind, cx, cy, scale, ring, alpha)
            val t = ease(expansion[ping.id] ?: 0f)
            // The distance makes way for the hover card while it reveals.
            val labelAlpha = alpha * (1f - t)
            if (labelAlpha >= 0.05f) {
                val plateTop = cy + half + LABEL_GAP
                drawPlate(canvas, cx, plateTop, listOf(distanceText(distance) to WHITE), labelAlpha)
                if (ping.replies.isNotEmpty()) {
                    // The reply row starts below the one-line plate plus 1 px and ROW_GAP, the
                    // same spacing the off-screen branch uses.
                    drawReplies(canvas, ping.replies, cx, plateTop + canvas.lineHeight + 2 * PLATE_PAD_Y + 1 + ROW_GAP, labelAlpha)
                }
            }
            if (alpha * t >= 0.05f) drawCard(canvas, frame, cx, cy, half, t, now)
            return
        }

        val guiWidth = PingProjection.guiWidth()
        val guiHeight = PingProjection.guiHeight()
        val angle = heading(ping.id, atan2(point.dirY, point.dirX), now)
        val dx = cos(angle)
        val dy = sin(angle)
        // Ray-cast the glyph out to the (per-axis inset) edge it crosses first,
        // so the marker sits close whether its direction is edge-on or diagonal.
        val radius = glyphHalf(scale)
        // Reach from the glyph centre to the chevron tip, used to keep the tip inside the window.
        val reach = radius + CHEVRON_GAP + (CHEVRON_LENGTH * scale).roundToInt()
        val labelText = distanceText(distance)
        val labelBox = canvas.lineHeight + 2 * PLATE_PAD_Y
        // Margins keep the chevron, the label and the reply row inside the window.
        val labelHalf = canvas.width(labelText) / 2 + PLATE_PAD_X
        val marginX = EDGE_MARGIN + max(reach, labelHalf)
        // The else branch is 1 + ROW_GAP + REPLY_ROW_HEIGHT = 15 px of reply row, added only when
        // replies exist.
        val marginY = EDGE_MARGIN + reach + labelBox + if (ping.replies.isEmpty()) 0 else 1 + ROW_GAP + REPLY_ROW_HEIGHT
        val (x, y) = clampToEdge(dx, dy, guiWidth, guiHeight, marginX.toFloat(), marginY.toFloat())
        val cx = x.roundToInt()
        val cy = y.roundToInt()
        pin(canvas, ping.kind, cx, cy, scale, ring, alpha)
        // Distance along the ray to the glyph's square outline. With radius 6 and a diagonal ray
        // (0.707, 0.707) it is about 8.5, and edge-on it is 6.
        val edge = radius / max(abs(dx), abs(dy))
        drawChevron(canvas, cx.toFloat(), cy.toFloat(), dx, dy, edge, scale, ring, alpha)
        // A ray pointing mostly downward, with dy above 0.6 on the y-down GUI, puts the label and
        // reply row above the glyph instead of below.
        val plateTop = if (dy > LABEL_FLIP) cy - radius - LABEL_GAP - labelBox else cy + radius + LABEL_GAP
        drawPlate(canvas, cx, plateTop, listOf(labelText to WHITE), alpha)
        if (ping.replies.isNotEmpty()) {
            val rowTop = if (dy > LABEL_FLIP) plateTop - 1 - ROW_GAP - REPLY_ROW_HEIGHT
            else plateTop + labelBox + 1 + ROW_GAP
            drawReplies(canvas, ping.replies, cx, rowTop, alpha)
        }
    }

    /** Replies grouped as `(reply, count)` in wheel order, skipping replies nobody sent. */
    internal fun replyGroups(replies: List<PingResponse>): List<Pair<PingReply, Int>> =
        WHEEL_REPLIES.mapNotNull { reply ->
            val count = replies.count { it.reply == reply }
            (reply to count).takeIf { count > 0 }
        }

    /**
     * Reply row centred on the marker.
     *
     * Up to [MAX_HEADS] responses draw as their senders' heads; past that each reply draws
     * once as its icon with a count.
     */
    private fun drawReplies(canvas: PingCanvas, replies: List<PingResponse>, cx: Int, top: Int, alpha: Float) {
        val heads = replies.size <= MAX_HEADS
        val groups = if (heads) emptyList() else replyGroups(replies)
        // Heads take 10 px each plus 2 px gaps, so three heads span 34 px. Groups take 9 px plus
        // their count's width, with GROUP_GAP between, matching the advance below.
        val content = if (heads) replies.size * HEAD_CELL + (replies.size - 1) * HEAD_GAP
        else groups.sumOf { 9 + canvas.width(it.second.toString()) } + (groups.size - 1) * GROUP_GAP
        // Starts half the content width left of cx so the row centres on the marker.
        var x = cx - content / 2
        val y = top + ROW_PAD_Y
        if (heads) {
            replies.forEach { response -> drawHead(canvas, response, x, y, alpha); x += HEAD_CELL + HEAD_GAP }
            return
        }
        groups.forEach { (reply, count) ->
            val color = withAlpha(reply.color, alpha)
            val iconX = x + 4
            val iconY = y + 5
            replyIconRects(reply) { a, b, c, d -> canvas.fill(iconX + a, iconY + b, iconX + c, iconY + d, color) }
            val text = count.toString()
            canvas.text(text, x + 8 + 1, y + 1, withAlpha(WHITE, alpha))
            x += 9 + canvas.width(text) + 4
        }
    }

    /** One replier: their face framed in the reply's colour, with a drop shadow. */
    private fun drawHead(canvas: PingCanvas, response: PingResponse, x: Int, y: Int, alpha: Float) {
        canvas.fill(x + 1, y + 1, x + HEAD_CELL + 1, y + HEAD_CELL + 1, scaled(SHADOW, alpha))
        canvas.fill(x, y, x + HEAD_CELL, y + HEAD_CELL, withAlpha(response.reply.color, alpha))
        val face = PingFaces.pixels(response.from)
        if (face == null) {
            canvas.fill(x + 1, y + 1, x + HEAD_CELL - 1, y + HEAD_CELL - 1, scaled(PingFaces.placeholder(response.from), alpha))
            return
        }
        for (i in face.indices) {
            val pixel = face[i]
            // Fully transparent face pixels are skipped. The face is read 8 wide, inset 1 px
            // inside the coloured frame.
            if (pixel ushr 24 == 0) continue
            val px = x + 1 + i % 8
            val py = y + 1 + i / 8
            canvas.fill(px, py, px + 1, py + 1, scaled(pixel, alpha))
        }
    }

    /** Display name for a replier id: "You" for yourself, else their name or a generic fallback. */
    internal fun replierName(player: String): String = when {
        PartyRepository.isSelf(player) -> "You"
        else -> nameOf(player) ?: "Party member"
    }

    /**
     * The card's rows as `(text, colour)`: the title, who pinged and when, the place,
     * the replies, then an interaction hint.
     */
    internal fun cardLines(frame: Frame, live: ItemStack?, now: Long): List<Pair<String, Int>> {
        val ping = frame.ping
        // A live item's name and count take precedence over the ping's label.
        val target = live?.let { "${stackName(it)}${if (stackCount(it) > 1) " ×${stackCount(it)}" else ""}" }
            ?: PingTargeting.localLabel(ping.label)
        val sender = if (ping.own) "you" else senderName(ping) ?: "a party member"
        val lines = ArrayList<Pair<String, Int>>(6)
        lines.add((if (target.isNullOrBlank()) ping.kind.title else "${ping.kind.title}: $target") to ping.kind.color)
        lines.add(("Pinged by $sender ${ageText(ping, now)}" to DETAIL))
        lines.add(placeText(frame.distance, frame.heightDelta) to DETAIL)
        ping.replies.take(MAX_REPLY_LINES).forEach { response ->
            lines.add(("${replierName(response.from)}: ${response.reply.title}" to DETAIL))
        }
        if (ping.replies.size > MAX_REPLY_LINES) lines.add(("+${ping.replies.size - MAX_REPLY_LINES} more" to DETAIL))
        when {
            ping.own -> lines.add("Tap Ping to remove" to HINT)
            PartyPings.canReply(ping) -> {
                // The undo hint shows only when your own reply is COMING.
                val undo = ping.replies.any { PartyRepository.isSelf(it.from) && it.reply == PingReply.COMING }
                lines.add((if (undo) "Tap Ping to take back your reply" else "Tap Ping to reply, hold for more") to HINT)
            }
        }
        return lines
    }

    private const val DETAIL = 0xAAAAAA
    const val HINT = 0x777777

    /** Target line, then who/age, then place, then replies, then interaction hints. */
    private fun drawCard(canvas: PingCanvas, frame: Frame, cx: Int, cy: Int, halfExtent: Int, t: Float, now: Long) {
        val ping = frame.ping
        val live = (frame.entity?.takeIf { ping.target?.type == PingTargetType.ITEM })
            ?.let(::itemOf)
        // A block ping's icon comes from the block registry.
        val icon = live ?: ping.target?.takeIf { it.type == PingTargetType.BLOCK }
            ?.id?.let(::blockStack)
        val lines = cardLines(frame, live, now)
        val cellH = canvas.lineHeight + 1
        val iconSpace = if (icon != null) ICON_SIZE + ICON_GAP else 0
        val textW = lines.maxOf { canvas.width(it.first) }
        // The last line drops its 1 px spacing. TITLE_GAP is added only when detail lines follow
        // the title.
        val textH = lines.size * cellH - 1 + if (lines.size > 1) TITLE_GAP else 0
        val contentH = if (icon != null) max(textH, ICON_SIZE) else textH
        val boxW = CARD_PAD_X * 2 + iconSpace + textW
        val boxH = CARD_PAD_Y * 2 + contentH
        val screenW = PingProjection.guiWidth().toInt()
        val screenH = PingProjection.guiHeight().toInt()

        var boxTop = cy + halfExtent + LABEL_GAP
        // Flips the card above the glyph when below would cross the bottom margin. The clamp after
        // it still bounds the flipped position.
        if (boxTop + boxH > screenH - CARD_MARGIN) boxTop = cy - halfExtent - LABEL_GAP - boxH
        // The max() keeps the upper bound at or above CARD_MARGIN. coerceIn throws when min
        // exceeds max, which would happen when a card is taller than the screen.
        boxTop = boxTop.coerceIn(CARD_MARGIN, max(screenH - CARD_MARGIN - boxH, CARD_MARGIN))
        val boxLeft = (cx - boxW / 2).coerceIn(CARD_MARGIN, max(screenW - CARD_MARGIN - boxW, CARD_MARGIN))

        // Reveal animation: scale up from the card edge nearest the pin; reduced motion snaps
        // full-size because t is already 1 then.
        val alpha = frame.alpha * t
        // The card scales from 0.9 at t 0 to 1 at t 1. Above 0.999 it is treated as full size and
        // drawn without push/pop.
        val grow = CARD_START_SCALE + (1f - CARD_START_SCALE) * t
        val animating = grow < 0.999f
        // The card grows from the point on its edge nearest the pin. After push() the box is drawn
        // relative to this anchor. When not animating the anchor is 0, so the coordinates are
        // absolute.
        val anchorX = if (animating) cx.coerceIn(boxLeft, boxLeft + boxW) else 0
        val anchorY = if (animating) (if (boxTop > cy) boxTop else boxTop + boxH) else 0
        if (animating) canvas.push(anchorX.toFloat(), anchorY.toFloat(), grow)

        val l = boxLeft - anchorX
        val tp = boxTop - anchorY
        val r = l + boxW
        val b = tp + boxH

        tooltipBox(canvas, l, tp, r, b, alpha)
        val iconX = l + CARD_PAD_X
        val iconY = tp + CARD_PAD_Y
        // canvas.item takes no alpha, so the icon appears only once the card is half opaque.
        if (icon != null && alpha >= 0.5f) {
            canvas.item(icon, iconX, iconY + (contentH - ICON_SIZE) / 2)
        }
        val textX = iconX + iconSpace
        val textY = tp + CARD_PAD_Y + (contentH - textH) / 2
        lines.forEachIndexed { i, (text, color) ->
            canvas.text(text, textX, textY + i * cellH + if (i > 0) TITLE_GAP else 0, withAlpha(color, alpha))
        }
        if (animating) canvas.pop()
    }

    /** Tooltip-style box: dark face, 1px gradient border, corner pixels clipped. */
    private fun tooltipBox(canvas: PingCanvas, l: Int, t: Int, r: Int, b: Int, alpha: Float) {
        canvas.fill(l + 1, t, r - 1, t + 1, scaled(TOOLTIP_BG, alpha))
        canvas.fill(l + 1, b - 1, r - 1, b, scaled(TOOLTIP_BG, alpha))
        canvas.fill(l, t + 1, r, b - 1, scaled(TOOLTIP_BG, alpha))
        val borderA = scaled(TOOLTIP_BORDER_TOP, alpha)
        val borderB = scaled(TOOLTIP_BORDER_BOTTOM, alpha)
        canvas.fill(l + 1, t + 1, r - 1, t + 2, borderA)
        canvas.fill(l + 1, b - 2, r - 1, b - 1, borderB)
        canvas.gradient(l + 1, t + 2, l + 2, b - 2, borderA, borderB)
        canvas.gradient(r - 2, t + 2, r - 1, b - 2, borderA, borderB)
    }

    /** Quarter-brightness twin used for the glyph's ink. */
    private fun shade(rgb: Int): Int = (rgb and 0x00FCFCFC) shr 2

    /**
     * Chevron rotation, slewed toward [target]. The difference is wrapped so the chevron
     * always turns the short way round.
     */
    internal fun heading(id: String, target: Float, now: Long): Float {
        val state = headings[id]
        if (state == null || Motion.getReduced()) {
            headings[id] = Heading(target, now)
            return target
        }
        val dt = (now - state.at).coerceIn(0L, 250L).toFloat()
        // The wrapped difference makes the chevron turn the short way round.
        val delta = PingProjection.wrap(target - state.angle)
        // Exponential slew. A 16 ms frame closes about 20% of the gap and 70 ms about 63%. dt is
        // capped at 250 ms, so a long gap closes about 97% rather than snapping.
        state.angle = PingProjection.wrap(state.angle + delta * (1f - exp(-dt / HEADING_EASE_MS)))
        state.at = now
        return state.angle
    }

    /** Icon scale, floored so a distant marker still reads. */
    private fun glyphScale(scale: Float): Float = scale.coerceAtLeast(FAR_SCALE)

    /**
     * The glyph is 11 px. At scale 1.15 its half is 6.325, rounding to 6; at the 0.75 floor it is
     * 4.
     */
    private fun glyphHalf(scale: Float): Int = (11 * glyphScale(scale) / 2f).roundToInt()

    private fun pin(canvas: PingCanvas, kind: PingKind, cx: Int, cy: Int, scale: Float, color: Int, alpha: Float) {
        val glyph = pingGlyphRects(kind)
        // Centres the 11px glyph on the marker.
        val offset = -5
        canvas.push(cx.toFloat(), cy.toFloat(), glyphScale(scale))
        fillRects(canvas, glyph.ink, offset, offset, withAlpha(shade(color), alpha))
        fillRects(canvas, glyph.fill, offset, offset, withAlpha(color, alpha))
        canvas.pop()
    }

    private fun fillRects(canvas: PingCanvas, rects: IntArray, x: Int, y: Int, color: Int) {
        // Rects are packed four ints each: left, top, right, bottom.
        for (i in rects.indices step 4) {
            canvas.fill(x + rects[i], y + rects[i + 1], x + rects[i + 2], y + rects[i + 3], color)
        }
    }

    /** Draws stacked lines centred on [cx], one colour each, with no background. */
    private fun drawPlate(canvas: PingCanvas, cx: Int, top: Int, lines: List<Pair<String, Int>>, alpha: Float) {
        // Empty strings are dropped first, so line spacing counts only drawn lines.
        val live = lines.filter { it.first.isNotEmpty() }
        if (live.isEmpty()) return
        live.forEachIndexed { i, (text, color) ->
            val width = canvas.width(text)
            canvas.text(text, cx - width / 2, top + PLATE_PAD_Y + i * (canvas.lineHeight + 1), withAlpha(color, alpha))
        }
    }

    /**
     * Scales the centre→marker ray until it crosses the inset window rectangle; inset per
     * axis because the edge is rectangular while the ray is not.
     */
    internal fun clampToEdge(dx: Float, dy: Float, width: Float, height: Float, marginX: Float, marginY: Float): Pair<Float, Float> {
        // Floored at 1 so margins wider than half the window still give a positive extent.
        val hx = (width / 2f - marginX).coerceAtLeast(1f)
        val hy = (height / 2f - marginY).coerceAtLeast(1f)
        // A near-zero axis component is treated as never reaching that edge, so the other axis
        // decides. At 400×240 with margins 20/40, hx is 180 and hy is 80. A ray (0.6, 0.8) then
        // has sx 300 and sy 100, landing at (260, 220).
        val sx = if (abs(dx) > 1e-4f) hx / abs(dx) else Float.MAX_VALUE
        val sy = if (abs(dy) > 1e-4f) hy / abs(dy) else Float.MAX_VALUE
        val scale = min(sx, sy)
        return (width / 2f + dx * scale) to (height / 2f + dy * scale)
    }

    /**
     * Pointed mark toward the off-screen target: base just beyond the glyph's outer edge,
     * tip out in the facing direction, with a drop shadow. Scales with the size setting.
     */
    private fun drawChevron(
        canvas: PingCanvas, cx: Float, cy: Float, dx: Float, dy: Float, edge: Float,
        scale: Float, color: Int, alpha: Float,
    ) {
        val base = edge + CHEVRON_GAP
        val length = CHEVRON_LENGTH * scale
        val half = CHEVRON_HALF_WIDTH * scale
        // Perpendicular spreads the base corners.
        val px = -dy
        val py = dx
        val tipX = cx + dx * (base + length)
        val tipY = cy + dy * (base + length)
        val centerX = cx + dx * base
        val centerY = cy + dy * base
        val aX = centerX + px * half
        val aY = centerY + py * half
        val bX = centerX - px * half
        val bY = centerY - py * half
        // The shadow is the same triangle shifted 1 px down, drawn before the colour.
        triangle(canvas, tipX, tipY + 1f, aX, aY + 1f, bX, bY + 1f, scaled(SHADOW, alpha))
        triangle(canvas, tipX, tipY, aX, aY, bX, bY, color)
    }

    /** Solid triangle drawn as one-pixel scanlines. */
    private fun triangle(
        canvas: PingCanvas, x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float,
        color: Int,
    ) {
        val xs = floatArrayOf(x0, x1, x2)
        val ys = floatArrayOf(y0, y1, y2)
        val top = kotlin.math.floor(min(y0, min(y1, y2))).toInt()
        val bottom = kotlin.math.ceil(max(y0, max(y1, y2))).toInt()
        // Each row is sampled at its pixel centre. An edge counts only when the sample line passes
        // strictly between its endpoints, so horizontal edges are skipped and the division below
        // never sees equal ys.
        for (row in top until bottom) {
            val yc = row + 0.5f
            var left = Float.MAX_VALUE
            var right = -Float.MAX_VALUE
            for (i in 0 until 3) {
                val j = (i + 1) % 3
                val straddles = (yc < ys[i]) != (yc < ys[j])
                if (!straddles) continue
                val at = xs[i] + (yc - ys[i]) / (ys[j] - ys[i]) * (xs[j] - xs[i])
                left = min(left, at)
                right = max(right, at)
            }
            // Rows where no edge crossed the sample line are skipped.
            if (left > right) continue
            val l = left.roundToInt()
            val r = right.roundToInt()
            if (r > l) canvas.fill(l, row, r, row + 1, color)
        }
    }

    /** Last slewed facing for a marker, and when it was last eased. */
    private class Heading(var angle: Float, var at: Long)
}
