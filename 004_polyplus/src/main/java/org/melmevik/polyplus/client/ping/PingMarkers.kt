package org.melmevik.polyplus.client.ping

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.Pair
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

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_06774341 as ItemEntity
import net.minecraft.unmapped.C_24654288 as HitResult
import net.minecraft.unmapped.C_40996800 as Player
import net.minecraft.unmapped.C_42232651 as Entity
import net.minecraft.unmapped.C_81592558 as Block
import net.minecraft.unmapped.C_88708284 as ItemStack
import net.minecraft.unmapped.C_94584382 as Vec3
import net.minecraft.unmapped.C_98888256 as Item

import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.PolyPlusPartyConfig
import org.melmevik.polyplus.client.party.PartyRepository
import org.melmevik.polyplus.client.social.PlayerNamesRepository

/**
 * Draws every in-world ping marker for the frame.
 *
 * On screen a marker is the kind glyph with a white distance plate below it
 * and, when there are replies, a row of reply faces or grouped reply counts.
 * Off screen it is pinned to the viewport edge with a chevron pointing the way.
 *
 * The marker nearest the screen centre expands into a tooltip card with the
 * target, who pinged it and when, where it is, the replies and a hint.
 *
 * The whole layer steps aside when the GUI is hidden (F1).
 */
object PingMarkers {
    private const val FADE_IN_MS = 150L
    private const val FADE_OUT_MS = 500L

    /** How close to the screen edge off-screen markers hug. */
    const val EDGE_MARGIN = 6
    /** Edge markers only: gap and length of the chevron pointing the way. */
    const val CHEVRON_GAP = 2
    const val CHEVRON_LENGTH = 5f
    const val CHEVRON_HALF_WIDTH = 4.5f
    /** Distance plate under an on-screen marker (glyph bottom to plate top). */
    const val LABEL_GAP = 3
    /** Edge plates flip above the pin once the heading points this far down. */
    const val LABEL_FLIP = 0.6f
    /** Padding around a plate's text. */
    const val PLATE_PAD_X = 3
    const val PLATE_PAD_Y = 2
    /** Edge markers only: time constant of the heading's easing. */
    private const val HEADING_EASE_MS = 70f

    /** Marker scale at zero distance. */
    const val NEAR_SCALE = 1.15f
    /** Smallest marker scale, however far. */
    const val FAR_SCALE = 0.75f
    /** Blocks per unit of scale lost with distance. */
    const val SCALE_FALLOFF = 160.0

    /** Hovering: centre-to-icon distance that opens a card, times the user scale. */
    private const val HOVER_ENTER = 24f
    /** ...and the slightly wider distance that keeps it open (hysteresis). */
    private const val HOVER_EXIT = 30f
    /** How long the card takes to fold out to full size. */
    private const val EXPAND_MS = 100f
    /** The card grows from this fraction of its size out to full. */
    const val CARD_START_SCALE = 0.9f
    /** Card padding around its contents. */
    private const val CARD_PAD_X = 4
    private const val CARD_PAD_Y = 3
    /** Gap between the title line and the first detail line. */
    private const val TITLE_GAP = 2
    /** Minimum gap between the card and the screen edge. */
    const val CARD_MARGIN = 4
    /** Item icon size on the card, and the gap after it. */
    const val ICON_SIZE = 16
    const val ICON_GAP = 4
    /** A height within this many blocks still reads as "same level". */
    private const val MIN_HEIGHT_DELTA = 2.0
    /** The tooltip's background and border gradient. */
    private const val TOOLTIP_BG = 0xF0100010.toInt()
    private const val TOOLTIP_BORDER_TOP = 0x505000FF
    private const val TOOLTIP_BORDER_BOTTOM = 0x5028007F
    private const val SHADOW = 0x66000000
    /** White text. */
    const val WHITE = 0xFFFFFF
    /** Secondary tooltip lines (vanilla's tooltip grey). */
    private const val DETAIL = 0xAAAAAA
    /** The hint line's grey ("Tap Ping to ..."). */
    const val HINT = 0x777777
    /** Up to this many replies show as faces; more show as grouped counts. */
    const val MAX_HEADS = 3
    /** Breathing room between the pin glyph, plates, and reply rows. */
    const val ROW_GAP = 2
    /** A reply face: 8px face inside a ring. */
    const val HEAD_CELL = 10
    const val HEAD_GAP = 2
    /** Wider gap separating the reply groups. */
    const val GROUP_GAP = 4
    /** The reply row's airing around its content. */
    private const val ROW_PAD_Y = 1
    private const val REPLY_ROW_HEIGHT = HEAD_CELL + 2 * ROW_PAD_Y
    private const val MAX_REPLY_LINES = 4
    /** How far a network-id entity may be from the ping and still be its target. */
    private const val NETWORK_MATCH = 24.0
    private const val SIGHT_CHECK_MS = 50L

    /** Fractions of the entity's height tried for line of sight. */
    private val SIGHT_HEIGHTS = doubleArrayOf(0.9, 0.5, 0.1)

    private val lastPositions = HashMap<String, DoubleArray>()
    /** Pings whose target entity went hidden: placed by position from then on. */
    private val lostTargets = HashSet<String>()
    /** Sight-check memo per ping ([SIGHT_CHECK_MS]) - ray casts aren't free at render rate. */
    private val sightChecks = HashMap<String, Sight>()
    /** Player-name lookups already in flight, so one stranger = one request. */
    private val requestedNames = HashSet<String>()
    /** The ping whose card is open. */
    private var hoveredId: String? = null
    private var lastFrameAt = 0L

    /** Draws every visible ping marker for this frame. */
    @JvmStatic
    fun render(graphics: Any?, partialTicks: Float) {
        PingInput.ensureStarted()
        val pings = visiblePings()
        if (pings.isEmpty()) {
            // No pings: all per-ping state is dropped. lastFrameAt resets, so the next expansion
            // starts with a zero step.
            if (lastPositions.isNotEmpty()) lastPositions.clear()
            if (lostTargets.isNotEmpty()) lostTargets.clear()
            if (sightChecks.isNotEmpty()) sightChecks.clear()
            if (headings.isNotEmpty()) headings.clear()
            if (expansion.isNotEmpty()) expansion.clear()
            hoveredId = null
            lastFrameAt = 0L
            return
        }

        val mc = Minecraft.m_20213497()
        // Only the hover is dropped while skipped. Per-ping maps and lastFrameAt stay, so the
        // clamped step limits the catch-up to one full step.
        if (mc.f_58088711.f_06955029) {
            hoveredId = null
            return
        }

        val canvas = PingCanvas(graphics)
        val now = System.currentTimeMillis()
        val viewer = viewerPosition(partialTicks) ?: return

        val liveIds = pings.mapTo(HashSet()) { it.id }
        // Prunes per-ping memory to the current pings so the maps cannot grow with expired ids.
        lastPositions.keys.retainAll(liveIds)
        lostTargets.retainAll(liveIds)
        sightChecks.keys.retainAll(liveIds)
        val entities = trackedEntities(pings, partialTicks)

        headings.keys.retainAll(liveIds)
        expansion.keys.retainAll(liveIds)

        // Project everything once; hover picking and draw order both read it.
        val frames = ArrayList<Frame>(pings.size)
        for (ping in pings) {
            val pos = position(ping, entities, partialTicks)
            // A ping that does not project is neither drawn nor hoverable this frame. Its tracked
            // position is still updated.
            val point = PingProjection.project(pos[0], pos[1], pos[2], partialTicks) ?: continue
            val dx = pos[0] - viewer[0]
            val dy = pos[1] - viewer[1]
            val dz = pos[2] - viewer[2]
            // The tracked shape's mid-height rides along for the "3 up" line.
            frames += Frame(
                ping, point, sqrt(dx * dx + dy * dy + dz * dz),
                pos[3] - viewer[1], entities[ping.id], alpha(ping, now),
            )
        }

        val hovered = pickHovered(frames)
        hoveredId = hovered?.ping?.id
        // Runs after hoveredId is set, because the target of each expansion depends on it.
        advanceExpansion(frames, now)

        // Ordered by expansion progress (0, then up to 1, then 2 for the hovered
        // card) so an animating neighbour never draws over an open one.
        val ordered = frames.sortedWith(Comparator { a, b ->
            val ca = if (a === hovered) 2f else expansion[a.ping.id] ?: 0f
            val cb = if (b === hovered) 2f else expansion[b.ping.id] ?: 0f
            ca.compareTo(cb)
        })
        for (frame in ordered) drawMarker(canvas, frame, now)
    }

    /** The ping whose card is open right now - `null` when nothing is hovered. */
    internal fun hoveredPing(): Ping? {
        val id = hoveredId ?: return null
        // Re-checks the visibility rules, so a ping that vanished or was filtered out since the
        // last frame gives null.
        return visiblePings().firstOrNull { it.id == id }
    }

    /** Pings that pass the same visibility rules as the rendered markers. */
    internal fun visiblePings(): List<Ping> {
        if (!PolyPlusPartyConfig.pingsEnabled) return emptyList()
        val all = PartyPings.pings.value
        return if (PolyPlusPartyConfig.pingsShowOthers) all else all.filter { it.own }
    }

    /**
     * Viewport position for an in-world ping.
     *
     * Click handling shares this with rendering, so the clickable target stays
     * bound to the marker the player can see.
     */
    internal fun screenPosition(ping: Ping, partialTicks: Float): ScreenPoint? {
        // Tracking a single ping still runs its sight check. It can mark the ping lost and update
        // lastPositions, just as rendering does.
        val pos = position(ping, trackedEntities(listOf(ping), partialTicks), partialTicks)
        return PingProjection.project(pos[0], pos[1], pos[2], partialTicks)
    }

    /** The card expansion of a ping, 0..1. */
    internal fun expansionOf(id: String): Float = expansion[id] ?: 0f

    internal fun forgetHeading(id: String) {
        headings.remove(id)
    }

    class Frame(
        val ping: Ping,
        val point: ScreenPoint,
        val distance: Double,
        /** Metres above(+)/below(-) the viewer, measured at the tracked shape's mid-height. */
        val heightDelta: Double,
        /** The tracked entity, kept for the item stack lookup. */
        val entity: Entity?,
        val alpha: Float,
    )

    /**
     * Marker alpha: a tight fade in from 8s before expiry, a slower fade out.
     * Reduced motion: an instant marker.
     */
    private fun alpha(ping: Ping, now: Long): Float {
        if (Motion.reduced) return 1f
        /**
         * A ping's life is taken as the 8 s before its expiry. It fades in over 150 ms from that
         * start and out over the last 500 ms. For example, 250 ms before expiry the alpha is 0.5.
         */
        val born = ping.expiresAt - 8000L
        val inA = ((now - born).toFloat() / FADE_IN_MS).coerceIn(0f, 1f)
        val outA = ((ping.expiresAt - now).toFloat() / FADE_OUT_MS).coerceIn(0f, 1f)
        return minOf(inA, outA)
    }

    /** Screen distance from the centre to the marker's icon; off-screen and faded markers never win. */
    private fun hoverDistance(frame: Frame, centerX: Float, centerY: Float): Float {
        // Uses the same 0.05 cut-off as drawMarker, so a marker too faint to draw can never be
        // hovered.
        if (!frame.point.onScreen || frame.alpha < 0.05f) return Float.MAX_VALUE
        // Rounds the same way the pin is placed, so hover distance is measured to the drawn glyph.
        val dx = frame.point.x.roundToInt() - centerX
        val dy = frame.point.y.roundToInt() - centerY
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * The marker under the screen centre - but sticky: once a card is open it
     * keeps its hover until the centre clearly leaves (the exit radius is wider
     * than the enter radius). Otherwise the nearest marker must fall within the
     * enter radius. The radii scale with the user's marker scale.
     */
    private fun pickHovered(frames: List<Frame>): Frame? {
        val centerX = PingProjection.guiWidth() / 2f
        val centerY = PingProjection.guiHeight() / 2f
        val userScale = PolyPlusPartyConfig.pingMarkerScale / 100f
        val stuck = hoveredId?.let { id -> frames.firstOrNull { it.ping.id == id } }
        // Hysteresis keeps an open card stuck while the centre stays inside the wider exit radius.
        // At 100% scale the radii are 24 and 30; at 150% they are 36 and 45.
        if (stuck != null && hoverDistance(stuck, centerX, centerY) <= HOVER_EXIT * userScale) return stuck
        val nearest = frames.minByOrNull { hoverDistance(it, centerX, centerY) } ?: return null
        // minByOrNull can return a frame at Float.MAX_VALUE. The enter-radius check rejects it.
        return nearest.takeIf { hoverDistance(it, centerX, centerY) <= HOVER_ENTER * userScale }
    }

    /**
     * Steps every marker's card expansion one frame toward its target: the
     * hovered ping grows to full, the rest fold back. Linear; a marker that
     * reaches 0 is dropped from the map.
     */
    private fun advanceExpansion(frames: List<Frame>, now: Long) {
        // Converts the time since the last frame into an expansion step. It is clamped to 0..100
        // ms and divided by 100, so a card folds fully in or out in 100 ms. For example, a 16 ms
        // frame steps 0.16, taking about 7 frames. The first frame after a reset has no previous
        // time, so it steps 0.
        val dt = if (lastFrameAt == 0L) 0f else (now - lastFrameAt).coerceIn(0, 100) / 100f
        lastFrameAt = now
        for (frame in frames) {
            val id = frame.ping.id
            val target = if (id == hoveredId) 1f else 0f
            val current = expansion[id] ?: 0f
            val next = when {
                // Under reduced motion the expansion jumps straight to its target. Otherwise it
                // moves linearly toward it by dt and never overshoots.
                Motion.reduced || target > current -> if (Motion.reduced) target else min(target, current + dt)
                else -> max(target, current - dt)
            }
            // Entries that fold back to 0 are removed. A missing entry already reads as 0, so the
            // map only holds markers that are open or moving.
            if (next <= 0f) expansion.remove(id) else expansion[id] = next
        }
    }

    /**
     * The entities that entity-targeted pings follow, by ping id: found by UUID
     * among the loaded entities or by network id, and kept only while in sight.
     */
    @Suppress("UNCHECKED_CAST")
    private fun trackedEntities(pings: List<Ping>, partialTicks: Float): Map<String, Entity> {
        val wanted = pings.mapNotNullTo(HashSet()) { it.target?.entity }
        // Returns without touching the world when no ping names an entity by UUID or by network
        // id.
        if (wanted.isEmpty() && pings.none { it.target?.entityId != null }) return emptyMap()
        val byUuid = HashMap<String, Entity>()
        val found = HashMap<String, Entity>()
        val mc = Minecraft.m_20213497()
        val world = mc.f_26407825 ?: return found
        // The loaded-entity list is scanned only when some ping wants a UUID. Entities with
        // f_42219270 set are skipped, as in networkEntity.
        if (wanted.isNotEmpty()) for (entity in world.f_97717459 as List<Entity>) {
            if (entity.f_42219270) continue
            val uuid = entity.m_90846921().toString()
            if (uuid in wanted) byUuid[uuid] = entity
        }
        val now = System.currentTimeMillis()
        for (ping in pings) {
            val t = ping.target ?: continue
            // Once lost, a ping never tracks an entity again. From then on its marker reads
            // lastPositions.
            if (ping.id in lostTargets) continue
            // A UUID match wins. The network id is tried only when there is no UUID or it is not
            // loaded.
            val entity = t.entity?.let { byUuid[it] } ?: t.entityId?.let { networkEntity(ping, it) }
            if (entity == null) continue
            if (hidden(entity)) {
                // A hidden target stays lost; the marker keeps its last position.
                lostTargets.add(ping.id)
            } else if (seen(ping.id, entity, partialTicks, now)) {
                // An entity that is out of sight but not hidden is left out of the map without
                // being lost. The marker holds its last position and resumes tracking once the
                // entity is seen again.
                found[ping.id] = entity
            }
        }
        return found
    }

    /** Whether the tracked entity is in sight, memoised per ping for [SIGHT_CHECK_MS]. */
    private fun seen(id: String, entity: Entity, partialTicks: Float, now: Long): Boolean {
        // Only one result is kept per ping. A fresh cast runs once the last one is 50 ms old.
        sightChecks[id]?.let { if (now - it.at < SIGHT_CHECK_MS) return it.visible }
        val visible = inSight(entity, partialTicks)
        sightChecks[id] = Sight(now, visible)
        return visible
    }

    private fun hidden(entity: Entity): Boolean =
        entity.m_69151229() || (entity is Player && entity.m_13836848())

    private fun inSight(entity: Entity, partialTicks: Float): Boolean {
        val mc = Minecraft.m_20213497()
        val world = mc.f_26407825 ?: return false
        val player = (mc.m_67314413() ?: mc.f_28396371) ?: return false
        // The viewer and the camera entity always count as in sight.
        if (entity === player || entity === mc.f_28396371) return true
        val eye = player.m_53162711(partialTicks)
        val x = entity.f_59999765 + (entity.f_78826675 - entity.f_59999765) * partialTicks
        val y = entity.f_90348373 + (entity.f_31030949 - entity.f_90348373) * partialTicks
        val z = entity.f_88346412 + (entity.f_97691941 - entity.f_88346412) * partialTicks
        val range = PingTargeting.viewDistance()
        // Aim points are tried top, middle, then bottom. The first clear ray decides. Points past
        // the view distance are skipped by a squared comparison.
        for (fraction in SIGHT_HEIGHTS) {
            val target = Vec3(x, y + entity.f_80245663 * fraction, z)
            if (target.m_07468360(eye) > range * range) continue
            // Only aim points that project on screen are worth a ray cast.
            val point = PingProjection.project(
                target.f_96140729, target.f_95060918, target.f_88390642, partialTicks,
            ) ?: continue
            if (!point.onScreen) continue
            // A missing result counts as clear, as does one whose type is not this constant.
            if (world.m_39818017(eye, target, false, true, false)?.f_92820457 != HitResult.C_25850426.f_13890456) return true
        }
        return false
    }

    private fun networkEntity(ping: Ping, id: Int): Entity? {
        val mc = Minecraft.m_20213497()
        val world = mc.f_26407825 ?: return null
        val found = world.m_99124674(id)?.takeIf { !it.f_42219270 } ?: return null
        val entity = PingTargeting.owner(found)
        // The anchor uses the same height as the marker, 0.25 above the entity's top, so it
        // compares like with like against lastPositions. Coordinates are the current ones, not
        // interpolated.
        val anchor = entity.f_31030949 + entity.f_80245663 + 0.25
        val previous = lastPositions[ping.id]
        val dx = entity.f_78826675 - (previous?.get(0) ?: ping.x)
        val dy = anchor - (previous?.get(1) ?: ping.y)
        val dz = entity.f_97691941 - (previous?.get(2) ?: ping.z)
        // The candidate is accepted only within 24 blocks of the last tracked point, or of the
        // ping itself when there is none. For example, 20 blocks passes and 25 fails.
        return entity.takeIf { dx * dx + dy * dy + dz * dz <= NETWORK_MATCH * NETWORK_MATCH }
    }

    /** Marker position, plus the tracked shape's mid-height for the vertical line. */
    private fun position(
        ping: Ping,
        entities: Map<String, Entity>,
        partialTicks: Float,
    ): DoubleArray {
        val entity = entities[ping.id]
        if (entity != null) {
            val baseY = entity.f_90348373 + (entity.f_31030949 - entity.f_90348373) * partialTicks
            // Layout: x, marker y 0.25 above the top, z, and mid-height for the height line. The
            // array is stored as is in lastPositions.
            val pos = doubleArrayOf(
                entity.f_59999765 + (entity.f_78826675 - entity.f_59999765) * partialTicks,
                baseY + entity.f_80245663 + 0.25,
                entity.f_88346412 + (entity.f_97691941 - entity.f_88346412) * partialTicks,
                baseY + entity.f_80245663 / 2.0,
            )
            lastPositions[ping.id] = pos
            return pos
        }
        // An untracked entity keeps its last stored position. The ping's own y doubles as the
        // mid-height when there is none.
        val last = lastPositions[ping.id]
        if (last != null) return last
        // No tracked position yet: the ping's own coordinates.
        return doubleArrayOf(ping.x, ping.y, ping.z, ping.y)
    }

    private fun viewerPosition(partialTicks: Float): DoubleArray? {
        val mc = Minecraft.m_20213497()
        val player = mc.m_67314413() ?: mc.f_28396371 ?: return null
        val eye = player.m_53162711(partialTicks)
        return doubleArrayOf(eye.f_96140729, eye.f_95060918, eye.f_88390642)
    }

    // ======================================================================
    // Card text
    // ======================================================================

    /**
     * Who sent the ping, or `null` for own pings and when no name is known
     * yet - the card then reads "Pinged by a party member".
     */
    private fun senderName(ping: Ping): String? = if (ping.own) null else nameOf(ping.from)

    /** Name for a player id: loaded players first, then known names; else a lookup is requested once. */
    @Suppress("UNCHECKED_CAST")
    private fun nameOf(from: String): String? {
        val mc = Minecraft.m_20213497()
        (mc.f_26407825?.f_51003174 as List<Player>?)?.firstOrNull {
            PartyRepository.samePlayer(it.m_90846921().toString(), from)
        }?.let { return it.m_98997855() }
        PlayerNamesRepository.names.value[from]?.let { return it }
        // requestedNames is never cleared, so each id is requested at most once for this object's
        // lifetime, even when the lookup yields nothing.
        if (requestedNames.add(from)) PlayerNamesRepository.resolve(listOf(from))
        return null
    }

    /** Who replied, by name - "You" for our own replies. */
    internal fun replierName(player: String): String =
        if (PartyRepository.isSelf(player)) "You" else (nameOf(player) ?: "Party member")

    /** The stack of a dropped item entity, if that is what the entity is. */
    internal fun itemOf(entity: Entity?): ItemStack? =
        (entity as? ItemEntity)?.m_93160078()

    private fun stackName(stack: ItemStack): String = stack.m_33380262()

    private fun stackCount(stack: ItemStack): Int = stack.f_60602012

    /** Item stacks for block ids, memoised per id (null when there is none). */
    private val blockStacks = HashMap<String, ItemStack?>()

    internal fun blockStack(id: String): ItemStack? {
        // The containment check tells a cached null apart from an id never looked up, so missing
        // blocks are not looked up again.
        if (id in blockStacks) return blockStacks[id]
        val item = Block.m_58693857(id)?.let { Item.m_11873116(it) }
        return (item?.let { ItemStack(it) }).also { blockStacks[id] = it }
    }

    // ======================================================================
    // Drawing
    // ======================================================================

    /** An rgb colour with [alpha] as its alpha byte. */
    private fun withAlpha(rgb: Int, alpha: Float): Int {
        // alpha becomes the top byte. For example, 0.5 gives 128 (0x80) ahead of the rgb.
        val value = (alpha.coerceIn(0f, 1f) * 255f).roundToInt() shl 24
        return value or (rgb and 0xFFFFFF)
    }

    /** An argb colour with its own alpha scaled by [alpha]. */
    private fun scaled(argb: Int, alpha: Float): Int {
        // Multiplies the colour's existing alpha byte. For example, 0xF0 at 0.5 gives 120 (0x78).
        val a = ((argb ushr 24) and 0xFF) * alpha.coerceIn(0f, 1f)
        return (a.roundToInt() shl 24) or (argb and 0xFFFFFF)
    }

    internal fun distanceText(distance: Double): String = "${distance.roundToInt()}m"

    /** "just now / 4s ago / 12m ago" - the ping's age, counted from 8s before it expires. */
    private fun ageText(ping: Ping, now: Long): String {
        // Age is counted from the same 8 s-before-expiry start and clamped at 0. A clock behind
        // that start therefore reads "just now".
        val age = ((now - (ping.expiresAt - 8000L)) / 1000).coerceAtLeast(0L)
        return when {
            age < 1 -> "just now"
            age < 60 -> "${age}s ago"
            else -> "${age / 60}m ago"
        }
    }

    /** Where the ping sits relative to the viewer: distance, and height when it differs. */
    private fun placeText(distance: Double, heightDelta: Double): String {
        val blocks = distance.roundToInt()
        val away = if (blocks == 1) "1 block away" else "$blocks blocks away"
        // Height differences under 2 blocks are left out. For example, +2.4 reads ", 2 up", while
        // 1.9 shows distance only.
        if (kotlin.math.abs(heightDelta) < MIN_HEIGHT_DELTA) return away
        val vertical = kotlin.math.abs(heightDelta).roundToInt()
        return "$away, $vertical ${if (heightDelta > 0) "up" else "down"}"
    }

    /** Smoothstep, clamped - the animation curve for the card expansion. */
    internal fun ease(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        // Example values: t = 0.25 gives 0.156, t = 0.5 gives 0.5, t = 0.75 gives 0.844.
        return c * c * (3f - 2f * c)
    }

    private fun drawMarker(canvas: PingCanvas, frame: Frame, now: Long) {
        val ping = frame.ping
        val point = frame.point
        val distance = frame.distance
        val alpha = frame.alpha
        if (alpha < 0.05f) {
            // The heading is dropped so the marker snaps to its true direction when it reappears.
            headings.remove(ping.id)
            return
        }
        // Distance falloff between the near and far scales, times the user's marker scale.
        val userScale = PolyPlusPartyConfig.pingMarkerScale / 100f
        // Scale is 1.15 at zero distance and loses 1 per 160 blocks, bottoming out at 0.75 from 64
        // blocks on. For example, 32 blocks gives 0.95. The user's percentage then multiplies the
        // result.
        val scale = ((1.15f - (distance / SCALE_FALLOFF).toFloat()).coerceIn(0.75f, 1.15f)) * userScale
        val color = getColor(ping.kind)
        val stroke = withAlpha(color, alpha)

        if (point.onScreen) {
            // Dropping the heading on screen stops the next off-screen stint from easing out of a
            // stale angle.
            headings.remove(ping.id)
            val fx = point.x.roundToInt()
            val fy = point.y.roundToInt()
            // Half the glyph's size. Example: 11 × 1.15 / 2 = 6.3, which rounds to 6. At 0.75 it
            // is 4.1, which rounds to 4. The glyph scale never drops below 0.75, even when the
            // user scale shrinks the marker.
            val half = glyphHalf(scale)
            pin(canvas, ping.kind, fx, fy, scale, stroke, alpha)

            // The plate and reply row fade out as the card folds out.
            val t = ease(expansion[ping.id] ?: 0f)
            // The plate and replies fade as the card opens. Below 0.05 they are skipped entirely.
            val labelAlpha = alpha * (1f - t)
            if (labelAlpha >= 0.05f) {
                val plateTop = fy + half + LABEL_GAP
                drawPlate(canvas, fx, plateTop, listOf(distanceText(distance) to WHITE), labelAlpha)
                if (ping.replies.isNotEmpty()) {
                    // The row top is the plate's bottom plus ROW_PAD_Y and ROW_GAP.
                    drawReplies(
                        canvas, ping.replies, fx,
                        plateTop + canvas.lineHeight + PLATE_PAD_Y * 2 + ROW_PAD_Y + ROW_GAP, labelAlpha,
                    )
                }
            }
            if (alpha * t >= 0.05f) {
                drawCard(canvas, frame, fx, fy, half, t, now)
            }
            return
        }

        // Off screen: a pin on the edge with a chevron pointing the way.
        val screenW = PingProjection.guiWidth()
        val screenH = PingProjection.guiHeight()
        // Screen y grows downward, so positive angles turn clockwise.
        val angle = heading(ping.id, atan2(point.dirY.toDouble(), point.dirX.toDouble()).toFloat(), now)
        val ux = cos(angle)
        val uy = sin(angle)

        val half = glyphHalf(scale)
        val reach = half + CHEVRON_GAP + (CHEVRON_LENGTH * scale).roundToInt()
        val label = distanceText(distance)
        val labelHeight = canvas.lineHeight + PLATE_PAD_Y * 2
        val labelHalf = canvas.width(label) / 2 + PLATE_PAD_X
        // Keep the pin, its chevron, the plate and the reply row on screen.
        val marginX = EDGE_MARGIN + max(reach, labelHalf)
        // The margins keep everything on screen. Horizontally the margin is the wider of the
        // chevron reach and half the plate. Vertically it adds up the chevron, plate and reply
        // row, because those stack.
        val rowSpace = if (ping.replies.isEmpty()) 0 else ROW_PAD_Y + ROW_GAP + REPLY_ROW_HEIGHT
        val marginY = EDGE_MARGIN + reach + labelHeight + rowSpace
        val (edgeX, edgeY) = clampToEdge(ux, uy, screenW, screenH, marginX.toFloat(), marginY.toFloat())
        val pinX = edgeX.roundToInt()
        val pinY = edgeY.roundToInt()
        pin(canvas, ping.kind, pinX, pinY, scale, stroke, alpha)
        // The chevron starts where the heading ray leaves the glyph's square.
        val edge = half / max(abs(ux), abs(uy))
        // The edge passed here is the distance along the heading to the border of the glyph's
        // square. At 45° with half = 6 it is 6 / 0.707 ≈ 8.5, which is the square's corner.
        drawChevron(canvas, pinX.toFloat(), pinY.toFloat(), ux, uy, edge, scale, stroke, alpha)

        // Label above the pin when it points down, below otherwise.
        val labelDown = uy > LABEL_FLIP
        // A downward-pointing pin would push its chevron into the plate, so the plate moves above
        // it. This happens once uy exceeds 0.6, about 37° below horizontal in screen space.
        val labelTop = if (labelDown) pinY - half - LABEL_GAP - labelHeight else pinY + half + LABEL_GAP
        drawPlate(canvas, pinX, labelTop, listOf(label to WHITE), alpha)
        if (ping.replies.isNotEmpty()) {
            val rowTop = if (labelDown) {
                labelTop - ROW_PAD_Y - ROW_GAP - REPLY_ROW_HEIGHT
            } else {
                labelTop + labelHeight + ROW_PAD_Y + ROW_GAP
            }
            drawReplies(canvas, ping.replies, pinX, rowTop, alpha)
        }
    }

    // ============================================================
    // Card - hover tooltip detail, unfolding from the plate
    // ============================================================

    /** Reply counts per wheel reply, in wheel order, leaving out replies nobody gave. */
    internal fun replyGroups(replies: List<PingResponse>): List<Pair<PingReply, Int>> =
        WHEEL_REPLIES.mapNotNull { r ->
            val n = replies.count { it.reply == r }
            if (n > 0) r to n else null
        }

    /**
     * The reply row: individual faces when there are at most three, grouped
     * kind icons with counts otherwise.
     */
    private fun drawReplies(canvas: PingCanvas, replies: List<PingResponse>, cx: Int, top: Int, alpha: Float) {
        // Exactly three replies still show as faces; four or more switch to grouped counts.
        val faced = replies.size <= MAX_HEADS
        val groups = if (faced) emptyList() else replyGroups(replies)
        val width = if (faced) {
            replies.size * HEAD_CELL + (replies.size - 1) * HEAD_GAP
        } else {
            // Each group is 9 px for its icon plus the width of its count text, with GROUP_GAP
            // between groups.
            groups.sumOf { 9 + canvas.width(it.second.toString()) } + (groups.size - 1) * GROUP_GAP
        }
        // Centres the row on cx. drawReplies offsets the faces a further ROW_PAD_Y down from top.
        var x = cx - width / 2
        val surface = top + ROW_PAD_Y
        if (faced) {
            for (reply in replies) { drawHead(canvas, reply, x, surface, alpha); x += HEAD_CELL + HEAD_GAP }
        } else for ((kind, count) in groups) {
            // The kind icon, then its count.
            val color = withAlpha(getColor(kind), alpha)
            val iconX = x + 4
            val iconY = surface + 5
            replyIconRects(kind) { a, b, c, d -> canvas.fill(iconX + a, iconY + b, iconX + c, iconY + d, color) }
            val text = count.toString()
            val textX = x + 9
            canvas.text(text, textX, surface + 1,
                withAlpha(WHITE, alpha))
            x += 9 + canvas.width(text) + GROUP_GAP
        }
    }

    /** One reply face: dark shadow, reply-coloured ring, face or placeholder. */
    private fun drawHead(canvas: PingCanvas, reply: PingResponse, x: Int, y: Int, alpha: Float) {
        // Shadow one pixel down-right, under the ring.
        canvas.fill(x + 1, y + 1, x + HEAD_CELL + 1, y + HEAD_CELL + 1, scaled(SHADOW, alpha))
        canvas.fill(x, y, x + HEAD_CELL, y + HEAD_CELL, withAlpha(getColor(reply.reply), alpha))
        val pixels = PingFaces.pixels(reply.from)
        // Without face pixels, the inside of the ring is filled with the placeholder colour for
        // that player.
        if (pixels == null) {
            canvas.fill(x + 1, y + 1, x + HEAD_CELL - 1, y + HEAD_CELL - 1, scaled(PingFaces.placeholder(reply.from), alpha))
            return
        }
        for (i in pixels.indices) {
            val argb = pixels[i]
            // Fully transparent face pixels are skipped. The 8-wide grid sits 1 px inside the 10
            // px ring. For example, index 9 lands at column 1, row 1.
            if (argb ushr 24 == 0) continue
            canvas.fill(x + 1 + i % 8, y + 1 + i / 8, x + 2 + i % 8, y + 2 + i / 8, scaled(argb, alpha))
        }
    }

    /**
     * The open card's lines top to bottom with their colours: the kind and its
     * target, who made it and how long ago, where it is, up to
     * [MAX_REPLY_LINES] replies, and a hint for what tapping Ping does.
     */
    internal fun cardLines(frame: Frame, live: ItemStack?, now: Long): List<Pair<String, Int>> {
        val ping = frame.ping
        val target = if (live != null) {
            val name = stackName(live)
            val count = stackCount(live)
            // A count of 1 shows the bare name.
            if (count > 1) "$name ×$count" else name
        } else {
            PingTargeting.localLabel(ping.label)
        }
        val from = if (ping.own) "you" else senderName(ping) ?: "a party member"
        val lines = ArrayList<Pair<String, Int>>(6)
        val title = if (target.isNullOrBlank()) getTitle(ping.kind) else "${getTitle(ping.kind)}: $target"
        lines += title to getColor(ping.kind)
        lines += "Pinged by $from ${ageText(ping, now)}" to DETAIL
        lines += placeText(frame.distance, frame.heightDelta) to DETAIL
        for (response in ping.replies.take(MAX_REPLY_LINES)) {
            lines += "${replierName(response.from)}: ${getTitle(response.reply)}" to DETAIL
        }
        // For example, six replies list four and then "+2 more".
        if (ping.replies.size > MAX_REPLY_LINES) lines += "+${ping.replies.size - MAX_REPLY_LINES} more" to DETAIL
        if (ping.own) {
            lines += "Tap Ping to remove" to HINT
        } else if (PartyPings.canReply(ping)) {
            // Repeating our "Coming" reply takes it back.
            val retract = ping.replies.any { PartyRepository.isSelf(it.from) && it.reply == PingReply.COMING }
            lines += (if (retract) "Tap Ping to take back your reply" else "Tap Ping to reply, hold for more") to HINT
        }
        return lines
    }

    /**
     * The open card: a tooltip below the marker, flipped above it near the
     * screen bottom and kept on screen, growing out of the marker's side as it
     * expands. Item targets show their live stack, block targets their item.
     */
    private fun drawCard(canvas: PingCanvas, frame: Frame, fx: Int, fy: Int, half: Int, t: Float, now: Long) {
        val ping = frame.ping
        val live = if (ping.target?.type == PingTargetType.ITEM) itemOf(frame.entity) else null
        // A live item stack wins. Block targets fall back to the block's item, which may be null.
        val icon = live ?: ping.target?.takeIf { it.type == PingTargetType.BLOCK }?.id?.let { blockStack(it) }

        val lines = cardLines(frame, live, now)
        val step = canvas.lineHeight + 1
        val iconSpace = if (icon != null) ICON_SIZE + ICON_GAP else 0
        val textWidth = lines.maxOf { canvas.width(it.first) }
        // Lines are one pixel apart, plus TITLE_GAP after the title. For example, with lineHeight
        // 9 and four lines: 4 × 10 − 1 + 2 = 41.
        val textHeight = lines.size * step - 1 + (if (lines.size > 1) TITLE_GAP else 0)
        val contentHeight = if (icon != null) max(textHeight, ICON_SIZE) else textHeight
        val w = CARD_PAD_X * 2 + iconSpace + textWidth
        val h = CARD_PAD_Y * 2 + contentHeight

        val windowW = PingProjection.guiWidth().toInt()
        val windowH = PingProjection.guiHeight().toInt()
        var top = fy + half + LABEL_GAP
        // The card goes below the marker unless it would cross the bottom margin. In that case it
        // flips above the marker, and is then clamped into the window.
        if (top + h > windowH - CARD_MARGIN) top = fy - half - LABEL_GAP - h
        // coerceIn throws on an empty range. The upper bound is therefore lifted to at least the
        // margin, so a card taller than the window pins to the top margin.
        top = top.coerceIn(CARD_MARGIN, (windowH - CARD_MARGIN - h).coerceAtLeast(CARD_MARGIN))
        val left = (fx - w / 2).coerceIn(CARD_MARGIN, (windowW - CARD_MARGIN - w).coerceAtLeast(CARD_MARGIN))

        val alpha = frame.alpha * t
        val grow = CARD_START_SCALE + (1f - CARD_START_SCALE) * t
        val animated = grow < 0.999f
        // While growing, scale about the card edge facing the marker.
        val anchorX = if (animated) fx.coerceIn(left, left + w) else 0
        // The anchor is the card edge facing the marker: the top edge when the card sits below it,
        // the bottom edge otherwise. Its x is the marker's x clamped into the card.
        val anchorY = if (animated) (if (top > fy) top else top + h) else 0
        // While pushed, drawing is relative to the anchor, which is why left and top are offset by
        // it. At full size the anchor is 0, so coordinates stay absolute.
        if (animated) canvas.push(anchorX, anchorY, grow)
        val l = left - anchorX
        val tp = top - anchorY
        tooltipBox(canvas, l, tp, l + w, tp + h, alpha)
        val contentX = l + CARD_PAD_X
        val contentY = tp + CARD_PAD_Y
        // canvas.item takes no alpha, so the icon only appears once the card is at least half
        // opaque.
        if (icon != null && alpha >= 0.5f) canvas.item(icon, contentX, contentY + (contentHeight - ICON_SIZE) / 2)
        val textX = contentX + iconSpace
        val textY = contentY + (contentHeight - textHeight) / 2
        for ((i, line) in lines.withIndex()) {
            val (text, color) = line
            canvas.text(text, textX, textY + i * step + (if (i > 0) TITLE_GAP else 0), withAlpha(color, alpha))
        }
        if (animated) canvas.pop()
    }

    /** A vanilla-style tooltip box: background with a gradient border. */
    private fun tooltipBox(canvas: PingCanvas, l: Int, t: Int, r: Int, b: Int, alpha: Float) {
        val bg = scaled(TOOLTIP_BG, alpha)
        // The background is a cross shape that leaves the four corner pixels empty. The borders
        // are then drawn one pixel inside it.
        canvas.fill(l + 1, t, r - 1, t + 1, bg)
        canvas.fill(l + 1, b - 1, r - 1, b, bg)
        canvas.fill(l, t + 1, r, b - 1, bg)
        val top = scaled(TOOLTIP_BORDER_TOP, alpha)
        val bottom = scaled(TOOLTIP_BORDER_BOTTOM, alpha)
        canvas.fill(l + 1, t + 1, r - 1, t + 2, top)
        canvas.fill(l + 1, b - 2, r - 1, b - 1, bottom)
        canvas.gradient(l + 1, t + 2, l + 2, b - 2, top, bottom)
        canvas.gradient(r - 2, t + 2, r - 1, b - 2, top, bottom)
    }

    private class Sight(val at: Long, val visible: Boolean)

    private class Heading(var angle: Float, var at: Long)

    /** Eased edge heading per ping. */
    private val headings = HashMap<String, Heading>()

    /** Each marker's card expansion, 0..1, stepped one frame at a time. */
    private val expansion = HashMap<String, Float>()

    /** Eases a ping's heading toward [target] along the shortest turn. */
    internal fun heading(id: String, target: Float, now: Long): Float {
        val previous = headings[id]
        if (previous == null || Motion.reduced) {
            headings[id] = Heading(target, now)
            return target
        }
        /**
         * Elapsed time is capped at 250 ms. The heading closes 1 − e^(−elapsed/70) of the
         * remaining turn. For example, 70 ms covers about 63% and 250 ms about 97%.
         */
        val elapsed = (now - previous.at).coerceIn(0, 250).toFloat()
        val delta = PingProjection.wrap(target - previous.angle)
        /**
         * Blends along the wrapped delta and wraps the result again, so the stored angle stays in
         * wrap's range.
         */
        previous.angle = PingProjection.wrap(previous.angle + delta * (1f - exp(-elapsed / HEADING_EASE_MS)))
        previous.at = now
        return previous.angle
    }

    /** Glyphs never shrink below the far scale. */
    private fun glyphScale(scale: Float) = scale.coerceAtLeast(FAR_SCALE)

    /** Half the size of the 11-pixel glyph at [scale], rounded. */
    private fun glyphHalf(scale: Float) = (11 * glyphScale(scale) / 2f).roundToInt()

    private fun pin(canvas: PingCanvas, kind: PingKind, cx: Int, cy: Int, scale: Float, color: Int, alpha: Float) {
        val rects = pingGlyphRects(kind)
        // Shift the glyph so it centres on the anchor.
        val x = -5
        // -5 centres the 11-pixel glyph, spanning −5..5 around the anchor.
        val y = -5
        // A darker ink outline under the kind-coloured fill.
        canvas.push(cx, cy, glyphScale(scale))
        // The ink is drawn first so the fill lands on top of it.
        fillRects(canvas, rects.ink, x, y, withAlpha(shade(color), alpha))
        fillRects(canvas, rects.fill, x, y, withAlpha(color, alpha))
        canvas.pop()
    }

    /**
     * Rects are flat groups of four: left, top, right, bottom.
     */
    private fun fillRects(canvas: PingCanvas, rects: IntArray, x: Int, y: Int, color: Int) {
        for (i in rects.indices step 4) {
            canvas.fill(x + rects[i], y + rects[i + 1], x + rects[i + 2], y + rects[i + 3], color)
        }
    }

    /** A quarter-brightness shade of [rgb] for the glyph's ink. */
    private fun shade(rgb: Int): Int = (rgb and 0xFCFCFC) shr 2

    private fun drawPlate(canvas: PingCanvas, cx: Int, top: Int, lines: List<Pair<String, Int>>, alpha: Float) {
        // Empty lines are dropped before indexing, so they leave no gap. With none left, nothing
        // is drawn.
        val plate = lines.filter { it.first.isNotEmpty() }
        if (plate.isEmpty()) return
        for ((i, line) in plate.withIndex()) {
            val (text, color) = line
            canvas.text(text, cx - canvas.width(text) / 2, top + PLATE_PAD_Y + i * (canvas.lineHeight + 1), withAlpha(color, alpha))
        }
    }

    /**
     * The point where a heading ray from the screen centre leaves the box
     * inset by [rx]/[ry] from the screen edges.
     */
    internal fun clampToEdge(
        ux: Float, uy: Float, windowW: Float, windowH: Float,
        rx: Float, ry: Float,
    ): Pair<Float, Float> {
        // The inset box's half-sizes are floored at 1, so a tiny window cannot flip their sign.
        // Example: in a 320×240 window with insets 20 and 30, boxW = 140 and boxH = 90. A heading
        // of (0.8, 0.6) gives tx = 175 and ty = 150. So t = 150 and the point is (280, 210).
        val boxW = (windowW / 2f - rx).coerceAtLeast(1f)
        val boxH = (windowH / 2f - ry).coerceAtLeast(1f)
        // Near-zero direction components count as infinitely far, avoiding division by zero. The
        // other axis then decides t.
        val tx = if (kotlin.math.abs(ux) > 1e-4f) boxW / kotlin.math.abs(ux) else Float.MAX_VALUE
        val ty = if (kotlin.math.abs(uy) > 1e-4f) boxH / kotlin.math.abs(uy) else Float.MAX_VALUE
        val t = kotlin.math.min(tx, ty)
        return windowW / 2f + ux * t to windowH / 2f + uy * t
    }

    /**
     * The directional chevron along [dx]/[dy] (unit, pointing the way) from
     * the pin centre, starting [CHEVRON_GAP] past [edge] and drawn in a shadow
     * tint and then [color].
     */
    private fun drawChevron(
        canvas: PingCanvas, cx: Float, cy: Float, dx: Float, dy: Float,
        edge: Float, scale: Float, color: Int, alpha: Float,
    ) {
        val gap = CHEVRON_GAP
        val length = CHEVRON_LENGTH * scale
        val half = CHEVRON_HALF_WIDTH * scale
        // The left/right shoulders are perpendicular to the heading ray.
        val px = -dy
        // (−dy, dx) is the heading turned 90°. The two base corners sit half a width either side
        // of the base along it.
        val py = dx
        val tipX = cx + dx * (edge + gap + length)
        val tipY = cy + dy * (edge + gap + length)
        val baseX = cx + dx * (edge + gap)
        val baseY = cy + dy * (edge + gap)
        val ax = baseX + px * half
        val ay = baseY + py * half
        val bx = baseX - px * half
        val by = baseY - py * half
        // A one-pixel drop shadow under the arrow.
        triangle(canvas, tipX, tipY + 1f, ax, ay + 1f, bx, by + 1f, scaled(SHADOW, alpha))
        triangle(canvas, tipX, tipY, ax, ay, bx, by, color)
    }

    private fun triangle(
        canvas: PingCanvas, x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float, color: Int,
    ) {
        // Scanline fill: for each integer row the triangle crosses, find the two
        // edge intersections and fill the span. Half-pixel rows sample the centre.
        val xs = floatArrayOf(x0, x1, x2)
        val ys = floatArrayOf(y0, y1, y2)
        val top = floor(min(y0, min(y1, y2))).toInt()
        val bottom = ceil(max(y0, max(y1, y2))).toInt()
        for (row in top until bottom) {
            // Rows are sampled at their centre. A triangle edge sitting exactly on an integer row
            // therefore does not fill that row.
            val y = row + 0.5f
            var minX = Float.MAX_VALUE
            var maxX = -Float.MAX_VALUE
            for (i in 0 until 3) {
                val j = (i + 1) % 3
                val aY = ys[i]
                val bY = ys[j]
                // A crossing is counted when the sample row lies between an edge's endpoints,
                // using a half-open test. Horizontal edges never pass, so bY − aY is never zero
                // here.
                if ((y < aY) != (y < bY)) {
                    val t = (y - aY) / (bY - aY)
                    val x = xs[i] + t * (xs[j] - xs[i])
                    minX = min(minX, x)
                    maxX = max(maxX, x)
                }
            }
            if (minX > maxX) continue
            val left = minX.roundToInt()
            val right = maxX.roundToInt()
            // Span ends are rounded to pixels. Spans that round to zero width are skipped.
            if (right > left) canvas.fill(left, row, right, row + 1, color)
        }
    }
}
