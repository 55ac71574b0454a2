package org.melmevik.polyplus.client.gui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import org.melmevik.oneconfig.api.ui.v1.a11y.A11y

/**
 * Keeps the focus requesters of the declared traversal regions and moves keyboard focus between them.
 */
internal object LobbyA11y {
    private var rootFocused = false
    /**
     * One requester per region; a later attach replaces the earlier one.
     */
    private val regions = HashMap<A11yRegion, FocusRequester>()
    private var regionEntries = 0
    /** Records whether the root node is focused. */
    internal fun rootFocusChanged(focused: Boolean) {
        rootFocused = focused
    }
    /** Registers [requester] for [region]. */
    internal fun attachRegion(region: A11yRegion, requester: FocusRequester) {
        regions[region] = requester
    }
    /** Removes only if [requester] is still this region's current registration. */
    internal fun detachRegion(region: A11yRegion, requester: FocusRequester) {
        // The identity check stops a stale detach from removing a newer registration.
        if (regions[region] === requester) regions.remove(region)
    }
    /** Entry transitions that reached a declared region; rejected or no-op requests do not count. */
    internal fun regionEntries(): Int = regionEntries
    /** True only while the root node is focused in keyboard mode. */
    fun keyboardFocused(): Boolean = A11y.keyboardMode && rootFocused
    /**
     * Moves focus into the next or previous registered region after [after], wrapping in
     * traversal order. Returns whether a region accepted the focus.
     */
    internal fun enterRegions(direction: FocusDirection, after: A11yRegion?): Boolean {
        val regions = A11yRegion.entries
        val step = if (direction == FocusDirection.Next) 1 else -1
        // With no origin, the walk starts just before the first region going forward, or just
        // after the last going backward, so every region is tried.
        val originIndex = after?.ordinal ?: if (step > 0) -1 else regions.size
        // Each region is tried at most once, wrapping around; `after` itself is skipped.
        for (offset in 1..regions.size) {
            // floorMod wraps negative indices; for example, with 3 regions, going backward from
            // index 0 gives 2.
            val region = regions[Math.floorMod(originIndex + offset * step, regions.size)]
            if (region == after) continue
            // Regions with no registration are skipped.
            val requester = this.regions[region] ?: continue
            // A region (a focus group) is entered by a 2-D search, which Compose refuses for Next and
            // Previous: going forward it enters at its start, going back at its end.
            if (requester.requestFocus(if (step > 0) FocusDirection.Enter else FocusDirection.Left)) {
                regionEntries++
                return true
            }
        }
        // False when no region is registered or every requester refused.
        return false
    }
    /** Per-frame hook; does nothing. */
    fun frame() = Unit
}
