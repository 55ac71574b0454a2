// Stand-in for Minecraft 1.8.9's Gui drawing helper (host class, not rebuilt, hashed name): filled rectangles
// through the shared tessellator.
package net.minecraft.unmapped

open class C_29058632 {
    /** Fills the rectangle with a vertical gradient from [colorTop] to [colorBottom] (ARGB), one row at a time. */
    protected fun m_58083806(x1: Int, y1: Int, x2: Int, y2: Int, colorTop: Int, colorBottom: Int) {
        val tesselator = C_96603444.m_23865043()
        val rows = (y2 - y1).coerceAtLeast(1)
        for (row in 0 until y2 - y1) {
            val colour = (0 until 4).fold(0) { argb, channel ->
                val shift = channel * 8
                val from = colorTop ushr shift and 0xFF
                val to = colorBottom ushr shift and 0xFF
                argb or ((from + (to - from) * row / rows) shl shift)
            }
            tesselator.m_74061400().fill(x1, y1 + row, x2, y1 + row + 1, colour)
        }
        tesselator.m_70070273()
    }

    companion object {
        /** Fills the rectangle from (x0, y0) to (x1, y1) with an ARGB colour. */
        @JvmStatic
        fun m_57734177(x0: Int, y0: Int, x1: Int, y1: Int, argb: Int) {
            val tesselator = C_96603444.m_23865043()
            tesselator.m_74061400().fill(x0, y0, x1, y1, argb)
            tesselator.m_70070273()
        }
    }
}
