package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One capture at a time, process wide, so only one element can be listening.
 */
object KeyBindCapture {
    /**
     * Id of the binding being captured, or null when nothing is listening.
     */
    var target by mutableStateOf<String?>(null)
        internal set
    var preview by mutableStateOf<String?>(null)
        internal set

    /**
     * A counter, so observers can react even when target and preview stay equal.
     */
    var revision by mutableIntStateOf(0)
        internal set

    /**
     * Whether the pointer is over a key chip. It is not state because nothing draws from it.
     */
    @Volatile
    internal var overChip = false
}
