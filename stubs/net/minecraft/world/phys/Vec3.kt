// Stand-in for Minecraft's 3D vector (host class, not rebuilt): an immutable point or direction.
package net.minecraft.world.phys

class Vec3(val x: Double, val y: Double, val z: Double) {
    fun add(x: Double, y: Double, z: Double): Vec3 = Vec3(this.x + x, this.y + y, this.z + z)

    fun distanceToSqr(other: Vec3): Double {
        val dx = other.x - x
        val dy = other.y - y
        val dz = other.z - z
        return dx * dx + dy * dy + dz * dz
    }

    override fun toString(): String = "($x, $y, $z)"

    /** Intermediary names of [x], [y], [z], [add] and [distanceToSqr]. */
    val field_1352: Double get() = x
    val field_1351: Double get() = y
    val field_1350: Double get() = z
    fun method_1031(x: Double, y: Double, z: Double): Vec3 = add(x, y, z)
    fun method_1025(other: Vec3): Double = distanceToSqr(other)
}
