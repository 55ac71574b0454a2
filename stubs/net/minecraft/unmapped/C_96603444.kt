// Stand-in for Minecraft 1.8.9's Tessellator (host class, not rebuilt, hashed name): the one shared buffer;
// a draw hands its queued shapes to the frame.
package net.minecraft.unmapped

import com.mojang.blaze3d.vertex.BufferBuilder

class C_96603444 private constructor() {
    private val buffer = BufferBuilder()

    /** What was drawn, oldest first, in gui coordinates. */
    val drawn = ArrayList<BufferBuilder.Fill>()

    fun m_74061400(): BufferBuilder = buffer

    /** Draws the queued shapes and empties the buffer. */
    fun m_70070273() {
        drawn += buffer.queued
        buffer.m_69412163()
    }

    companion object {
        private val INSTANCE = C_96603444()

        @JvmStatic
        fun m_23865043(): C_96603444 = INSTANCE
    }
}
