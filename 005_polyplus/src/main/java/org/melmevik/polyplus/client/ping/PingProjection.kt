/*
 * Turns a world position into either a pixel position on screen or a pointing direction from the
 * screen centre. project reads the camera through LobbyCompat, rotates the camera-to-point vector
 * into camera space and measures the projection scale with a fixed probe point, then hands
 * everything to resolve. The object reuses one set of scratch quaternions and vectors, so
 * overlapping calls would overwrite each other's intermediate values.
 */
package org.melmevik.polyplus.client.ping

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn
import net.minecraft.client.Minecraft
import org.joml.Quaternionf
import org.joml.Vector3f
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.lobby.LobbyCompat

object PingProjection {

    /** Minimum forward depth for a point to be projected onto the screen. */
    private const val NEAR = 0.05f

    /**
     * Half-width of the band (forward component of the flattened direction) over which the off-screen bearing blends
     * from the view angle toward the turn angle.
     */
    private const val BLEND = 0.2f


    /** Screen dimensions in gui pixels, as reported by the platform screen. */
    fun guiWidth(): Float = Platform.screen().guiWidth()

    fun guiHeight(): Float = Platform.screen().guiHeight()


    /**
     * These scratch objects are overwritten on every project call, and the vectors returned by set
     * and rotate are these same instances.
     */
    private val scratchRotation = Quaternionf()
    private val scratchInverse = Quaternionf()
    private val scratchView = Vector3f()
    private val scratchUp = Vector3f()
    private val scratchProbe = Vector3f()

    /**
     * Projects the world position ([x], [y], [z]) to a [ScreenPoint].
     *
     * The direction from the camera is rotated into camera space, the projection scale is measured by projecting a
     * probe point one unit off-axis, and the result is resolved into either an on-screen position or an off-screen
     * direction from the screen centre. Returns null when the screen size or the projection scale is unusable.
     */
    fun project(x: Double, y: Double, z: Double, partialTicks: Float): ScreenPoint? {
        val w = guiWidth()
        val h = guiHeight()
        if (w <= 0f || h <= 0f) return null

        val mc = Minecraft.getInstance()
        val gr = mc.gameRenderer
        val camera = LobbyCompat.camera(gr)
        val cameraPos = LobbyCompat.cameraPosition(gr)
        val rotation = scratchRotation.set(camera.rotation())
        val inverse = scratchInverse.set(rotation).conjugate()

        val vx = (x - cameraPos.x).toFloat()
        val vy = (y - cameraPos.y).toFloat()
        val vz = (z - cameraPos.z).toFloat()
        val view = scratchView.set(vx, vy, vz).rotate(inverse)


        val upWorld = scratchUp.set(0f, 1f, 0f)
        val upView = upWorld.rotate(inverse)
        // The probe is one unit forward (camera space looks down -z), right and up. Its projected
        // coordinates are used as the screen offset per unit of x or y over depth, giving sx and
        // sy.
        val probe = scratchProbe.set(1f, 1f, -1f).rotate(rotation)
        val projected = LobbyCompat.project(gr, cameraPos.add(probe.x.toDouble(), probe.y.toDouble(), probe.z.toDouble()), 0f)

        val sx = projected.x.toFloat()
        val sy = projected.y.toFloat()
        // A non-finite or non-positive scale cannot place anything, so there is no result.
        if (!sx.isFinite() || !sy.isFinite() || sx <= 0f || sy <= 0f) return null

        // Forward is -z in camera space, so both the point's z and the world up's z are negated to
        // give forward-positive depth.
        return resolve(view.x, view.y, -view.z, upView.y, -upView.z, sx, sy, w, h)
    }

    /**
     * Given view-space geometry: [vx] (right+), [vy] (up+), [depth] (forward+), the world up vector's view-space
     * [worldUpY]/[worldUpDepth], the projection scale [sx]/[sy], and screen size [w]x[h].
     */
    private fun resolve(
        vx: Float, vy: Float, depth: Float, worldUpY: Float, worldUpDepth: Float,
        sx: Float, sy: Float, w: Float, h: Float
    ): ScreenPoint? {
        if (!vx.isFinite() || !vy.isFinite() || !depth.isFinite()) return null

        val r = sqrt(vx * vx + vy * vy + depth * depth)
        // Right on top of the camera: no direction, sit dead centre.
        if (r < 0.0001f) return ScreenPoint(w / 2f, h / 2f, true, 0f, 1f)

        // ON-SCREEN: in front of the camera and inside the normalized screen bounds.
        if (depth > NEAR) {
            // Example: vx=1, depth=4, sx=1.5 gives ndcX=0.375, so pixX = 1.375/2*w, a little right
            // of centre.
            val ndcX = vx * sx / depth
            val ndcY = vy * sy / depth
            if (ndcX in -1f..1f && ndcY in -1f..1f) {
                val pixX = (ndcX + 1f) / 2f * w
                // Normalized y grows upward but pixel y grows downward, hence the flip.
                val pixY = (1f - ndcY) / 2f * h
                return ScreenPoint(pixX, pixY, true, 0f, 1f)
            }
            // In front but outside the screen bounds: falls through to the off-screen direction.
        }

        // OFF-SCREEN. Bearing of the point as seen on screen (screen y grows downward).
        val viewAngle = atan2(-vy * sy * h, vx * sx * w)

        // Forward component of the direction flattened against world up.
        val flatDepth = worldUpY * depth - worldUpDepth * vy
        val hLen = sqrt(vx * vx + flatDepth * flatDepth)
        if (hLen < 0.0001f) return ScreenPoint(w / 2f, h / 2f, false, cos(viewAngle), sin(viewAngle))

        // Turn bearing: 0 = straight ahead maps to pointing up on screen.
        val turn = atan2(vx, flatDepth)
        // turn=0 gives atan2(-1,0) = -PI/2, pointing up on screen. A target to the right,
        // turn=PI/2, gives 0, pointing right.
        val forAngle = atan2(-cos(turn), sin(turn))

        // flatDepth/hLen is the cosine of the turn. At 0.2 or above the blend is 0 and the view
        // bearing is used. At -0.2 or below, behind the player, it is 1 and the turn bearing is
        // used.
        val blend = smoothstep(BLEND, -BLEND, flatDepth / hLen)
        val angle = lerpAngle(viewAngle, forAngle, blend)
        return ScreenPoint(w / 2f, h / 2f, false, cos(angle), sin(angle))

    }

    /** 0->1 as [value] runs from [edge0] to [edge1] (Hermite s-curve). */
    private fun smoothstep(edge0: Float, edge1: Float, value: Float): Float {
        // edge0 is above edge1 here, so the negative divisor makes t rise as value falls; value 0
        // gives t=0.5 and a result of 0.5.
        val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    private fun lerpAngle(from: Float, to: Float, t: Float): Float {
        // The difference is wrapped to the shorter way round, so 3.0 to -3.0 gives d of about
        // 0.283 instead of -6.
        var d = (to - from) % (2f * Math.PI.toFloat())
        if (d > Math.PI.toFloat()) d -= 2f * Math.PI.toFloat()
        if (d < -Math.PI.toFloat()) d += 2f * Math.PI.toFloat()
        return from + d * t
    }

    /** Wraps [angle] into the range -PI..PI. */
    internal fun wrap(angle: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so a starts in -2PI..2PI and one shift of 2PI
        // brings it into range.
        var a = angle % (2f * Math.PI.toFloat())
        if (a > Math.PI.toFloat()) a -= 2f * Math.PI.toFloat()
        if (a < -Math.PI.toFloat()) a += 2f * Math.PI.toFloat()
        return a
    }
}
