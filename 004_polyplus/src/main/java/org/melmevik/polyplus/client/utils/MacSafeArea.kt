package org.melmevik.polyplus.client.utils

/**
 * macOS safe-area handling. No top safe area is reported here; [topShare] stays 0 and
 * [fullscreen] false, so nothing shifts on macOS.
 */
object MacSafeArea {
    /**
     * A constant, so no platform query happens on any system.
     */
    fun topShare(): Float = 0f
    fun fullscreen(): Boolean = false
}
