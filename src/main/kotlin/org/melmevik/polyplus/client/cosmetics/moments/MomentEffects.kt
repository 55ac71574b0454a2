/*
 * Holds a replaceable effect player in the volatile current. NONE reports success without doing
 * anything.
 */
package org.melmevik.polyplus.client.cosmetics.moments

/**
 * Plays a [MomentPlay]. [current] defaults to [NONE], which does nothing.
 */
interface MomentEffects {
    fun play(play: MomentPlay): Boolean

    companion object {
        val NONE: MomentEffects = object : MomentEffects {
            override fun play(play: MomentPlay) = true
        }

        @JvmStatic
        @Volatile
        var current: MomentEffects = NONE
    }
}
