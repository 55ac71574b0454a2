// Stand-in for Minecraft's ray hit (host class, not rebuilt): where a ray stopped and on what.
package net.minecraft.world.phys

abstract class HitResult(val location: Vec3) {
    abstract val type: Type

    enum class Type {
        MISS, BLOCK, ENTITY;

        companion object {
            /** Intermediary name of [MISS]. */
            val field_1333: Type get() = MISS

            /** Intermediary name of [BLOCK]. */
            val field_1332: Type get() = BLOCK
        }
    }

    /** Intermediary names of [type] and [location]. */
    fun method_17783(): Type = type
    fun method_17784(): Vec3 = location

    companion object {
        /** Intermediary name of [Type], reached as `class_239.class_240`. */
        val class_240: Type.Companion get() = Type
    }
}
