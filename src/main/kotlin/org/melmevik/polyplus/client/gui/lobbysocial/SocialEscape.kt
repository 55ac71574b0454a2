package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.oneconfig.api.ui.v1.components.EscapeStack

/**
 * ESC layering for the social page: popups on OneConfig's [EscapeStack] close first, then the
 * page's dialog, with the caller's own step in between. One press does one step.
 */
internal object SocialEscape {
    /** Whether a popup is open on the [EscapeStack]. */
    val popupOpen: Boolean get() = EscapeStack.hasOpen

    /**
     * The Boolean result feeds the chains below, where true ends the press.
     */
    fun closePopup(): Boolean = EscapeStack.closeTop()

    /** Closes the page's open dialog; false when none is open. */
    fun closeDialog(): Boolean = when {
        // Reports true only when a dialog was really open, so an empty press falls through as
        // false.
        SocialPageState.dialogOpen -> { SocialPageState.closeDialog(); true }
        else -> false
    }

    /**
     * Closes the top popup, else runs the caller's [frame] step, else closes the dialog. Stops at the
     * first that reports it did something.
     */
    fun back(frame: () -> Boolean = { false }): Boolean = closePopup() || frame() || closeDialog()

    /** Same invariant, but the dialog closes *before* the caller's [frame] step runs. */
    fun window(frame: () -> Boolean): Boolean = closePopup() || closeDialog() || frame()
}
