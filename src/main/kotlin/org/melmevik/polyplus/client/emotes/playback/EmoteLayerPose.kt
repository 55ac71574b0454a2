/*
 * Shares one pose matrix between code that holds it and a layer that reads it back through held().
 * hold copies the given matrix and marks it current; release clears the mark, so held() returns
 * null until the next hold. There is only one matrix, so a later hold overwrites an earlier one.
 * held() hands back the stored matrix itself, which the next hold changes in place.
 */
package org.melmevik.polyplus.client.emotes.playback

import androidx.compose.runtime.internal.StabilityInferred
import org.joml.Matrix4f

/**
 * A holder for the pose of a held emote part, so a layer can render over whatever the
 * emote is doing.
 *
 * The held matrix is reused across frames, and the flag says whether it is current.
 */
@StabilityInferred(parameters = 1)
object EmoteLayerPose {
    private val pose = Matrix4f()
    private var held = false

    /**
     * Keeps a copy of [matrix] until [release], so the caller is free to reuse its own.
     */
    @JvmStatic
    fun hold(matrix: Matrix4f) {
        pose.set(matrix)
        held = true
    }

    /** Drops the held pose. */
    @JvmStatic
    fun release() {
        held = false
    }

    /** The held pose, or `null` when there is none. */
    internal fun held(): Matrix4f? = if (held) pose else null
}
