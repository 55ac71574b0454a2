package org.melmevik.polyplus.api.lobby

import org.jetbrains.annotations.ApiStatus

/** Values the scene reads from the consumer. */
@ApiStatus.Experimental
interface LobbyInputs {
    /** Seconds since this session started. */
    fun elapsedSeconds(): Double

    /** Animation clock. */
    fun clock(): Long

    /** Cursor position. */
    fun mouseX(): Float

    /**
     * Vertical half of the cursor position documented on mouseX.
     */
    fun mouseY(): Float

    /** Framebuffer aspect ratio (width / height). */
    fun aspect(): Float

    /** Other avatars to show. */
    fun others(): List<Avatar>

    /** The account revealed by the party. */
    fun reveal(): String
}
