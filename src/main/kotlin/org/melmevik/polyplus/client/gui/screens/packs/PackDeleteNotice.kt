/*
 * Builds and shows an error notification listing pack files that could not be deleted.
 */
package org.melmevik.polyplus.client.gui.screens.packs

import java.nio.file.Path
import org.melmevik.oneconfig.api.notifications.v1.Notifications

internal object PackDeleteNotice {
    fun show(failed: List<Path>) {
        val who = PackSession.names(failed)
        // Picks the verb from the list size, so one failed path reads "is" and two or more read
        // "are".
        val verb = if (failed.size == 1) "is" else "are"
        val message = "$who $verb still in the pack folder. It may be in use by the game."
        // runCatching swallows anything thrown by the notification call, so show never throws to
        // its caller.
        runCatching { Notifications.error("Couldn't delete", message) }
    }
}
