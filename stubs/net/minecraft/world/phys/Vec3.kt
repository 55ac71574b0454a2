// Stand-in for Minecraft's 3D vector (host class, not rebuilt): an immutable point or direction.
package net.minecraft.world.phys

import kotlin.math.sqrt

class Vec3(@JvmField val x: Double, @JvmField val y: Double, @JvmField val z: Double) {
    fun add(x: Double, y: Double, z: Double): Vec3 = Vec3(this.x + x, this.y + y, this.z + z)

    fun add(other: Vec3): Vec3 = add(other.x, other.y, other.z)

    fun subtract(x: Double, y: Double, z: Double): Vec3 = add(-x, -y, -z)

    fun subtract(other: Vec3): Vec3 = subtract(other.x, other.y, other.z)

    fun scale(factor: Double): Vec3 = Vec3(x * factor, y * factor, z * factor)

    fun dot(other: Vec3): Double = x * other.x + y * other.y + z * other.z

    fun cross(other: Vec3): Vec3 = Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x)

    fun lengthSqr(): Double = x * x + y * y + z * z

    fun length(): Double = sqrt(lengthSqr())

    /** This direction at length 1; the zero vector for a (near) zero one. */
    fun normalize(): Vec3 {
        val length = length()
        return if (length < 1.0E-5) ZERO else Vec3(x / length, y / length, z / length)
    }

    fun lerp(to: Vec3, amount: Double): Vec3 =
        Vec3(x + (to.x - x) * amount, y + (to.y - y) * amount, z + (to.z - z) * amount)

    fun distanceToSqr(other: Vec3): Double {
        val dx = other.x - x
        val dy = other.y - y
        val dz = other.z - z
        return dx * dx + dy * dy + dz * dz
    }

    fun distanceTo(other: Vec3): Double = sqrt(distanceToSqr(other))

    /**
     * Compares with ==, so 0.0 equals -0.0 and a NaN coordinate never equals itself, unlike
     * Minecraft, which compares each coordinate with Double.compare.
     */
    override fun equals(other: Any?): Boolean = other is Vec3 && other.x == x && other.y == y && other.z == z

    override fun hashCode(): Int = (x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode()

    override fun toString(): String = "($x, $y, $z)"

    /** Intermediary names of [x], [y], [z], [add], [distanceToSqr], [subtract], [scale] and [cross]. */
    val field_1352: Double get() = x
    val field_1351: Double get() = y
    val field_1350: Double get() = z
    fun method_1031(x: Double, y: Double, z: Double): Vec3 = add(x, y, z)
    fun method_1025(other: Vec3): Double = distanceToSqr(other)
    fun method_1022(other: Vec3): Double = distanceTo(other)
    fun method_1019(other: Vec3): Vec3 = add(other)
    fun method_1020(other: Vec3): Vec3 = subtract(other)
    fun method_1021(factor: Double): Vec3 = scale(factor)
    fun method_1036(other: Vec3): Vec3 = cross(other)

    /** Legacy (hashed) names of [x], [y], [z], [add] and [distanceToSqr]. */
    val f_96140729: Double get() = x
    val f_95060918: Double get() = y
    val f_88390642: Double get() = z
    fun m_88858529(x: Double, y: Double, z: Double): Vec3 = add(x, y, z)
    fun m_07468360(other: Vec3): Double = distanceToSqr(other)

    companion object {
        @JvmField val ZERO = Vec3(0.0, 0.0, 0.0)
    }
}
