// Stand-in for OneConfig's accessibility helper (org.melmevik.oneconfig, not served): what the UI
// announces for screen readers goes to the narrator, which here is the log, and is kept in order.
package org.melmevik.oneconfig.api.ui.v1.a11y

import java.util.concurrent.CopyOnWriteArrayList
import org.apache.logging.log4j.LogManager

object A11y {
    private val LOGGER = LogManager.getLogger("OneConfig/Narrator")

    /** Whether the player moves through the UI with the keyboard (focus rings, arrow-key moves) rather than the mouse. */
    @Volatile
    var keyboardMode = false

    /** Everything announced so far. */
    val announced = CopyOnWriteArrayList<String>()

    fun announce(text: String) {
        announced += text
        LOGGER.info("Narrator: {}", text)
    }

    /** Speaks [text]; [interrupt] cuts off what was being said (the narrator here is the log, which keeps both). */
    fun say(text: String, interrupt: Boolean = false) = announce(text)
}
