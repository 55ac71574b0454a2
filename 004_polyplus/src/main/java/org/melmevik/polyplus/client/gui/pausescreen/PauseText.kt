/*
 * Removes each § and the one non-newline character after it, including a lone trailing §.
 */
package org.melmevik.polyplus.client.gui.pausescreen

object PauseText {

    /** Strips `§` formatting codes. */
    fun plain(text: String): String = text.replace("§.?".toRegex(), "")
}
