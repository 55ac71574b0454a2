package org.melmevik.polyplus.client.gui.screens.packs

import org.melmevik.oneconfig.api.notifications.v1.Notifications

/** Tells the user that the profiles couldn't be saved. */
internal object PackProfileNotice {
    fun show() {
        // Guarded so a failure to show the notice doesn't throw from this error path.
        runCatching { Notifications.error("Couldn't save profiles", "The profile file could not be written. Check free disk space and try again.") }
    }
}
