// Stand-in for Minecraft 1.8.9's Gui drawing helper (host class, not rebuilt, hashed name): filled rectangles
// through the shared tessellator.
package net.minecraft.unmapped

open class C_29058632 {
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
