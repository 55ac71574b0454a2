/*
 * Bundles what a try offers (actions, text lines and target ids), with EMPTY as a shared blank
 * instance.
 */
package org.melmevik.polyplus.client.gui.wardrobe

/**
 * The [actions] and [lines] on offer for a try, along with the ids in [targets].
 */
class TryInfo(val actions: List<TryAction>, val lines: List<String>, val targets: Set<Int> = emptySet()) {
    /**
     * Targets are ignored, so an info holding only targets still counts as empty.
     */
    val isEmpty: Boolean get() = actions.isEmpty() && lines.isEmpty()

    /** Drops every [TryAction.Effect]; returns this instance when there was none. */
    fun withoutEffects(): TryInfo {
        val kept = actions.filter { it !is TryAction.Effect }
        // Filtering only removes items, so equal sizes mean nothing was dropped.
        return if (kept.size == actions.size) this else TryInfo(kept, lines, targets)
    }

    companion object {
        val EMPTY = TryInfo(emptyList(), emptyList())
    }
}
