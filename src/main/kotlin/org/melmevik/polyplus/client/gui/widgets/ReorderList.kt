package org.melmevik.polyplus.client.gui.widgets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.oneconfig.api.ui.v1.components.playUiSound
import org.melmevik.oneconfig.api.ui.v1.components.withItemMoved
import org.melmevik.oneconfig.api.ui.v1.components.UiSound

/**
 * A drag-to-reorder list of string ids. The held row follows the pointer while its neighbours glide into the slots it
 * crosses; on release the row glides into its slot in the new order, and [commit] receives that order if it changed.
 */
internal class ReorderList(private val scope: CoroutineScope) {
    /** The committed order; a finished drag compares its order against this. */
    var base: List<String> = emptyList()

    /** Called with the new order when a drag ends with an order different from [base]. */
    var commit: (List<String>) -> Unit = {}

    /** The live order; null = rows are where [base] puts them. */
    private var override: List<String>? by mutableStateOf(null)
    var dragging: String? by mutableStateOf(null)
        private set

    /** The row gliding into its slot after release. */
    private var settling: String? by mutableStateOf(null)

    /** Pointer travel since pickup. */
    private var offset by mutableFloatStateOf(0f)

    /** The grabbed row's top at pickup, where the live offset is measured from. */
    private var startTop = 0f
    private var gap = 0f
    private val heights = HashMap<String, Float>()
    private val targets = HashMap<String, Float>()
    private val slides = HashMap<String, Animatable<Float, AnimationVector1D>>()
    /**
     * The order from the previous arrange, used to spot a reorder.
     */
    private var lastOrder: List<String> = emptyList()

    val shown: List<String> get() = override ?: base
    fun lifted(id: String) = id == dragging || id == settling

    /**
     * Slot tops for [ids], laid out in the shown order with [gapPx] between rows. Records the row sizes and starts a glide
     * for each row whose slot changed.
     */
    fun arrange(ids: List<String>, sizes: List<Float>, gapPx: Float): List<Float> {
        gap = gapPx
        val live = ids.toSet()
        // Forgets rows that are no longer passed in.
        slides.keys.retainAll(live)
        targets.keys.retainAll(live)
        heights.keys.retainAll(live)
        ids.forEachIndexed { i, id -> heights[id] = sizes[i] }
        // Keeps the shown order for rows still present and appends rows new to it in their given
        // order; shown [a, b, c] with ids [c, d, a] gives [a, c, d].
        val order = shown.filter { it in live }.let { it + ids.filter { id -> id !in it } }
        val slots = slotsOf(order)
        // Animate while a row is held or settling, or when the same rows come back in a new order; otherwise jump.
        val held = dragging
        val landing = settling != null
        // True when the same rows come back in a different order, such as base being replaced
        // after a commit, so they glide instead of jumping.
        val awarded = order != lastOrder && order.size == lastOrder.size && order.toSet() == lastOrder.toSet()
        val animate = held != null || landing || awarded
        lastOrder = order
        return ids.map { id ->
            val target = slots[id] ?: 0f
            val slide = slides[id]
            if (slide == null) {
                // A row seen for the first time starts at its slot without gliding.
                slides[id] = Animatable(target).also { targets[id] = target }
            } else if (targets.put(id, target) != target && id != held) {
                if (animate) scope.launch { glide(slide, target) } else slides[id] = Animatable(target)
            }
            target
        }
    }

    /** Where [id] is drawn: its slide, or while grabbed, the pointer's own place. */
    fun y(id: String, slot: Float): Float =
        if (id == dragging) dragTop() else slides[id]?.value ?: slot

    /** Picks up [id]; false if a drag is already in progress or the row has not been measured yet. */
    fun start(id: String): Boolean {
        if (dragging != null) return false
        val slide = slides[id] ?: return false
        // Taken from the slide, so a row picked up mid-glide starts where it is drawn.
        startTop = slide.value
        offset = 0f
        override = shown
        settling = null
        dragging = id
        playUiSound(UiSound.HudDragStart)
        return true
    }

    fun move(dy: Float) {
        offset += dy
        val id = dragging ?: return
        var safety = shown.size
        // Each pass crosses at most one neighbour and re-derives the order; bounded by the row count.
        while (safety-- > 0) {
            val order = shown
            val at = order.indexOf(id)
            if (at < 0) break
            val slots = slotsOf(order)
            val top = dragTop()
            val bottom = top + (heights[id] ?: 0f)
            val next = order.getOrNull(at + 1)
            val before = order.getOrNull(at - 1)
            val swap = when {
                // Swap on reaching the neighbour's centre line.
                next != null && bottom > centre(slots, next) -> at + 1
                before != null && top < centre(slots, before) -> at - 1
                else -> break
            }
            // Stops the whole move if withItemMoved yields null.
            override = order.withItemMoved(at, swap) ?: return
        }
    }

    /** Drops the held row, commits the new order if it changed and glides the row into its slot. */
    fun end() {
        val id = dragging ?: return
        val order = override ?: base
        val from = dragTop()
        val slide = slides[id]
        // UNDISPATCHED: runs right away up to the first suspension.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Pin the row where it was dropped, then glide it to its slot in the new order.
            slide?.snapTo(from)
            // settling is set before dragging is cleared, so lifted stays true for this row
            // throughout.
            settling = id
            dragging = null
            // commit runs before override is cleared, so a base updated by commit is what shown
            // falls back to.
            if (order != base) commit(order)
            override = null
            playUiSound(UiSound.HudDragEnd)
            try {
                // If the row is no longer in the order, the launch returns and settling is still
                // cleared.
                val target = slotsOf(order)[id] ?: return@launch
                targets[id] = target
                if (slide != null) glide(slide, target)
            } finally {
                // Clears settling only if no later drop has claimed it for another row.
                if (settling == id) settling = null
            }
        }
    }

    /** Springs [slide] to [to]; reduced motion snaps instead. */
    private suspend fun glide(slide: Animatable<Float, AnimationVector1D>, to: Float) {
        if (Motion.Reduced) slide.snapTo(to) else slide.animateTo(to, spring(stiffness = 400f))
    }

    private fun slotsOf(order: List<String>): Map<String, Float> {
        val out = HashMap<String, Float>(order.size)
        var y = 0f
        for (id in order) {
            out[id] = y
            // With heights 20 and 30 and a gap of 4, the tops are 0 and 24.
            y += (heights[id] ?: 0f) + gap
        }
        return out
    }

    /**
     * The midpoint of a row: top 24 and height 30 give 39.
     */
    private fun centre(slots: Map<String, Float>, id: String): Float = (slots[id] ?: 0f) + (heights[id] ?: 0f) / 2f

    /** Height of the whole list, gaps included. */
    private fun total(): Float = heights.values.sum() + gap * maxOf(0, heights.size - 1)

    /** The held row's top: raw travel clamped so the row stays within the list. */
    private fun dragTop(): Float =
        (startTop + offset).coerceIn(0f, maxOf(0f, total() - (dragging?.let { heights[it] } ?: 0f)))
}
