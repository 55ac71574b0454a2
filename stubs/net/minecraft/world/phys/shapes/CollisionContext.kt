// Stand-in for Minecraft's collision context (host interface, not rebuilt): who a shape is asked
// for; the stand-in's shapes are the same for everyone.
package net.minecraft.world.phys.shapes

interface CollisionContext {
    companion object {
        private val EMPTY = object : CollisionContext {}

        @JvmStatic
        fun empty(): CollisionContext = EMPTY

        /** Intermediary name of [empty]. */
        @JvmStatic
        fun method_16194(): CollisionContext = empty()
    }
}
