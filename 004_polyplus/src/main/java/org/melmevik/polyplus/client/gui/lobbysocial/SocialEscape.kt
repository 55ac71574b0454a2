package org.melmevik.polyplus.client.gui.lobbysocial

import org.melmevik.compose.host.BackStack

/** escape handling for the social page's popups. */
object SocialEscape {
    /**
     * Reads the shared back stack that closePopup pops. The handlers below chain with ||, so one
     * Escape closes at most one thing.
     */
    val popupOpen: Boolean get() = BackStack.hasOpen

    /** closes the top popup. false if none is open. */
    fun closePopup(): Boolean = BackStack.closeTop()

    /** dismisses the quick dialog if open. true if it consumed the escape. */
    fun closeDialog(): Boolean =
        if (SocialPageState.dialogOpen) { SocialPageState.closeDialog(); true } else false

    /** Escape: a popup first, then the [frame] hook, then the quick dialog. */
    fun back(frame: () -> Boolean = { false }): Boolean =
        closePopup() || frame() || closeDialog()

    /** Escape: a popup first, then the quick dialog, then the [frame] hook. */
    fun window(frame: () -> Boolean): Boolean = closePopup() || closeDialog() || frame()
}
