// Stand-in for Minecraft's BufferBuilder (host class, not rebuilt): the shapes queued for the next draw
// of the legacy tessellator (C_96603444); here each is a filled rectangle.
package com.mojang.blaze3d.vertex

class BufferBuilder {
    /** A queued rectangle from (x0, y0) to (x1, y1), in one ARGB colour. */
    data class Fill(val x0: Int, val y0: Int, val x1: Int, val y1: Int, val argb: Int)

    internal val queued = ArrayList<Fill>()

    /** Queues a rectangle. */
    fun fill(x0: Int, y0: Int, x1: Int, y1: Int, argb: Int) {
        queued += Fill(minOf(x0, x1), minOf(y0, y1), maxOf(x0, x1), maxOf(y0, y1), argb)
    }

    /** Legacy (hashed) name of finishing the queued shapes without drawing them. */
    fun m_21091689() {}

    /** Legacy (hashed) name of emptying the queue. */
    fun m_69412163() = queued.clear()
}
