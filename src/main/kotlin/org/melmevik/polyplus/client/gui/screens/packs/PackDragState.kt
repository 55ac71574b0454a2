package org.melmevik.polyplus.client.gui.screens.packs

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.unit.IntSize

/**
 * Owns an in-flight pack drag end-to-end.
 *
 * Every pack card / folder row the column draws reports its laid-out rect back here via
 * [row] / [folderSpot], so hit-testing runs against the rows that are on screen.
 */
class PackDragState {
    var payload: PackDragPayload? by mutableStateOf(null)
        private set

    /** Pointer position in the screen/root coordinate space. */
    var pointer: Offset by mutableStateOf(Offset.Zero)
        private set

    /** Drop target resolved live on every [move], so it always reflects the current pointer. */
    var target: PackDropTarget? by mutableStateOf(null)
        private set

    /** The released card while it flies to where it was dropped; cleared by [landed]. */
    var landing: PackLanding? by mutableStateOf(null)
        private set

    /** Where on the card the drag started, so the floating ghost keeps its position under the finger. */
    var grab: Offset = Offset.Zero
        private set

    /** Size of the grabbed card. Its height sizes the gap opened in a column. */
    var cardSize: IntSize by mutableStateOf(IntSize.Zero)
        private set

    /** Whether cards can currently be dropped onto folder rows. */
    var folderDrops: Boolean = false

    /** Spacing between cards, added to the card height when measuring the open gap. */
    var spacing: Float = 0f

    /** Whether a drag is in progress. */
    val active: Boolean get() = payload != null

    /** Top-left of the floating card, in screen coordinates. */
    val cardTopLeft: Offset get() = pointer - grab

    /** True when [id] is being dragged right now and so should not be drawn in place. */
    fun hidden(id: String): Boolean = payload?.ids?.contains(id) == true

    /** True when [id] belongs to the card that is currently landing, and so should not be drawn in place. */
    fun landingHides(id: String): Boolean = landing?.ids?.contains(id) == true

    /** Whether a gap should open before [anchor] on [side]. */
    fun gapBefore(side: PackSide, anchor: String?): Boolean {
        val live = target as? PackDropTarget.Column ?: return false
        // Only the Selected column opens a gap. The Available column never takes an anchor.
        return live.side == side && side == PackSide.Selected && live.anchor == anchor && payload != null
    }

    /** Whether [path] is the folder row a card is currently hovering. */
    fun folderTargeted(path: String): Boolean = (target as? PackDropTarget.Folder)?.path == path

    /**
     * Whether [side]'s column is the active drop target for the current drag.
     *
     * The column the drag came from never reports itself as targeted.
     */
    fun columnTargeted(side: PackSide): Boolean {
        val live = target as? PackDropTarget.Column ?: return false
        if (live.side != side) return false
        return payload?.from != side
    }

    /** Record [side]'s column bounds, and its scroll state when it has one. */
    fun column(side: PackSide, coordinates: LayoutCoordinates, scroll: ScrollState?) {
        columns[side] = coordinates.boundsInRoot()
        scroll?.let { scrolls[side] = it }
    }

    /** Record one row's on-screen rect. Rows that are being dragged are removed instead. */
    fun row(side: PackSide, id: String, fixed: Boolean, coordinates: LayoutCoordinates) {
        // A row reporting during a drag of its own id is dropped rather than recorded, so stale
        // geometry never returns.
        if (hidden(id)) {
            rows[side]?.remove(id)
            return
        }
        rows.getOrPut(side) { linkedMapOf() }[id] = PackRowSpot(coordinates.rootRect(), fixed)
    }

    /** Forget a row that left composition. */
    fun forget(side: PackSide, id: String) {
        rows[side]?.remove(id)
    }

    /**
     * Record one folder row's on-screen rect under [key].
     *
     * [within] clips the hit area to that column's bounds before it is compared against the pointer.
     */
    fun folderSpot(key: String, path: String, coordinates: LayoutCoordinates, within: PackSide? = null) {
        folders[key] = PackFolderSpot(path, coordinates.rootRect(), within)
    }

    /** Forget a folder row that left composition. */
    fun forgetFolder(key: String) {
        folders.remove(key)
    }

    /** Current screen rect for the live row with [id], with preference for a known side. */
    fun rowRect(id: String, prefer: PackSide?): Rect? {
        // Without a preferred hit, the first side holding id wins, and HashMap iteration order
        // decides which side that is.
        prefer?.let { side -> rows[side]?.get(id)?.let { return it.rect } }
        return rows.values.firstNotNullOfOrNull { it[id]?.rect }
    }

    /** Whether the center of [rect] lies inside one of this screen's pack columns. */
    fun onScreen(rect: Rect): Boolean = columns.values.any { it.contains(rect.center) }

    /** Current screen rect for the live folder row with [path]. */
    fun folderRect(path: String): Rect? = folders.values.firstNotNullOfOrNull { spot ->
        spot.visible()?.takeIf { spot.path == path }
    }

    /** Begin a drag of [payload]; [at] is the pointer position, [card] the grabbed card's root rect. */
    fun start(payload: PackDragPayload, at: Offset, card: Rect) {
        // A new drag drops any landing still in flight.
        landing = null
        grab = at - card.topLeft
        cardSize = IntSize(card.width.toInt(), card.height.toInt())
        this.payload = payload
        // The grabbed card follows the pointer, so its slot vanishes. Drop the stale geometry.
        rows.values.forEach { spots -> payload.ids.forEach { spots.remove(it) } }
        // The pointer and target are set at once, so the first frame already has a resolved
        // target.
        move(at)
    }

    /** Track pointer movement, resolving the target under it against the current live layout. */
    fun move(at: Offset) {
        pointer = at
        target = resolve(at)
    }

    /** Release. Returns the payload and the target it was dropped on (`null` when off every column). */
    fun finish(): Pair<PackDragPayload, PackDropTarget?>? {
        val finished = payload ?: return null
        // This resolves again against the current layout and must run before payload is cleared,
        // because resolve returns null without a payload.
        val where = resolve(pointer)
        // This is the ghost's last position, where the landing animation starts.
        val from = cardTopLeft
        payload = null
        target = null
        landing = PackLanding(finished.ids, finished.item, finished.folder, finished.count, from, (where as? PackDropTarget.Folder)?.path)
        return finished to where
    }

    /** Abort the drag without a drop target. */
    fun cancel() {
        val finished = payload ?: return
        val from = cardTopLeft
        payload = null
        target = null
        landing = PackLanding(finished.ids, finished.item, finished.folder, finished.count, from, null)
    }

    /** Retire a settled landing after its final fly animation completes. */
    fun landed(landing: PackLanding) {
        // The identity check stops a finished animation for an older landing from clearing a newer
        // one.
        if (this.landing === landing) this.landing = null
    }

    /**
     * If the pointer sits on a column's top/bottom edge band, the scroll state to drive and a
     * per-step delta (negative = up). Null otherwise.
     */
    fun edgeScroll(): Pair<ScrollState, Float>? {
        if (!active) return null
        val p = pointer
        for ((side, rect) in columns) {
            if (p.x !in rect.left..rect.right) continue
            val scroller = scrolls[side] ?: continue
            // The band is capped at a quarter of the height so the top and bottom bands never
            // meet. For example, a 100px column gets 25px bands instead of 36px.
            val band = minOf(EDGE, (rect.bottom - rect.top) / 4f)
            val delta = when {
                p.y <= rect.top + band && p.y >= rect.top -> -STEP
                p.y >= rect.bottom - band && p.y <= rect.bottom -> STEP
                else -> continue
            }
            // Scrolling moves rows under a still pointer, so the target is re-resolved here as
            // well as on move.
            target = resolve(p)
            return scroller to delta
        }
        return null
    }

    private fun resolve(at: Offset): PackDropTarget? {
        val drag = payload ?: return null
        // Folders accept movable top-level cards only.
        if (folderDrops && drag.folder == null && drag.movable) {
            val folder = folders.values.firstOrNull { it.visible()?.contains(at) == true }?.path
            // Dropping into a folder every source already lives in gives no target, and it does
            // not fall back to a column.
            if (folder != null) return if (drag.sources.all { it == folder }) null else PackDropTarget.Folder(folder)
        }
        val side = columns.entries.firstOrNull { it.value.contains(at) }?.key ?: return null
        // The available column only takes cards coming from the selected side, and has no anchor.
        if (side == PackSide.Available) return if (drag.from == PackSide.Selected) PackDropTarget.Column(side, null) else null
        return PackDropTarget.Column(side, anchor(side, at.y, drag))
    }

    /**
     * Name the row the drop would land before: midpoint splits above/below, `null` means the end
     * of the list. Never names a dragged card.
     */
    private fun anchor(side: PackSide, y: Float, drag: PackDragPayload): String? {
        // Measure against the rows the column still draws, top to bottom.
        val rows = (rows[side] ?: emptyMap()).entries.filter { !drag.ids.contains(it.key) }.sortedBy { it.value.rect.top }

        // The gap already open on this side, if any.
        val draft = target as? PackDropTarget.Column
        val gapFor = if (draft != null && draft.side == side) {
            // A null anchor means the gap is at the end, which is rows.size. An anchor no longer
            // among the rows gives -1, so no row is treated as shifted.
            draft.anchor?.let { anchor -> rows.indexOfFirst { it.key == anchor } } ?: rows.size
        } else -1
        // Rows at or below the open gap are drawn shifted down by one card plus its spacing.
        val widen = cardSize.height + spacing

        var index = 0
        for ((i, entry) in rows.withIndex()) {
            val rect = entry.value.rect
            // The recorded rects are where rows are drawn, so rows at or below an open gap sit
            // lower by widen. Subtracting it measures against their unshifted places and keeps the
            // anchor steady. For example, a 60px card with 8px spacing gives widen 68. gapFor of
            // -1 or rows.size shifts nothing.
            val top = rect.top - if (gapFor in 0..i) widen else 0f
            if (y > top + (rect.bottom - rect.top) / 2f) index = i + 1
        }

        // Fixed rows at either end of the list keep their place; the drop lands between them.
        val lead = rows.takeWhile { it.value.fixed }.size
        val trail = rows.size - rows.takeLastWhile { it.value.fixed }.size
        // maxOf covers lists made only of fixed rows, where trail falls below lead. For example, 5
        // rows with 2 fixed on top and 1 at the bottom give lead 2 and trail 4, so index stays in
        // 2..4. With 3 rows all fixed, lead 3 and trail 0 pin index to 3.
        index = index.coerceIn(lead, maxOf(lead, trail))
        // An index past the last row yields null, which means the end of the list.
        return rows.getOrNull(index)?.key
    }

    /** A folder row's visible area, or `null` when no visible slice exists. */
    private fun PackFolderSpot.visible(): Rect? {
        // An unclipped spot is visible only if its rect is non-empty.
        val clip = within ?: return rect.takeIf { !it.isEmpty }
        // A spot clipped to a column whose bounds are not yet recorded counts as invisible.
        val area = columns[clip] ?: return null
        return rect.intersect(area).takeIf { it.width > 0f && it.height > 0f }
    }

    /** The rect these coordinates cover, in root space. */
    private fun LayoutCoordinates.rootRect(): Rect {
        val origin = localToRoot(Offset.Zero)
        val point = localToRoot(Offset(size.width.toFloat(), size.height.toFloat()))
        return Rect(origin, point)
    }

    private companion object {
        /** Distance from a column's top/bottom edge that triggers auto-scroll while dragging. */
        const val EDGE = 36f

        /** Scroll delta for each edge-scroll step. */
        const val STEP = 10f
    }

    private val columns = HashMap<PackSide, Rect>()
    private val rows = HashMap<PackSide, LinkedHashMap<String, PackRowSpot>>()
    private val folders = HashMap<String, PackFolderSpot>()
    private val scrolls = HashMap<PackSide, ScrollState>()
}
