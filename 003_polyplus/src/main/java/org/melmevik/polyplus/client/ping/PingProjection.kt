package org.melmevik.polyplus.client.ping

import org.joml.Quaternionf
import org.joml.Vector3f
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.lobby.LobbyCompat
import net.minecraft.class_310
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** World-to-screen projection for ping markers. */
object PingProjection {
    private const val NEAR = 0.05f
    private const val PI_F = 3.1415927f
    private const val TAU = 6.2831855f

    fun guiWidth(): Float = Platform.screen().guiWidth()

    fun guiHeight(): Float = Platform.screen().guiHeight()

    /**
     * Where a world point lands on the GUI. A point in front of the camera and inside the view gets its screen
     * position; any other point gets the screen centre plus a direction pointing toward it.
     *
     * Returns null when the GUI has no size, the measured projection scale is not usable, or the math is not
     * finite.
     */
    fun project(x: Double, y: Double, z: Double, partialTicks: Float): ScreenPoint? {
        val guiWidth = guiWidth()
        val guiHeight = guiHeight()
        if (guiWidth <= 0f || guiHeight <= 0f) return null
        val minecraft = class_310.method_1551()
        val gameRenderer = minecraft.field_1773
        val camera = LobbyCompat.camera(gameRenderer)
        val cameraPosition = LobbyCompat.cameraPosition(gameRenderer)
        // The conjugate undoes the camera rotation, bringing world offsets into view space.
        val rotation =
            Quaternionf(camera.method_23767())
                .conjugate()
        val offset =
            Vector3f(
                (x - cameraPosition.field_1352).toFloat(),
                (y - cameraPosition.field_1351).toFloat(),
                (z - cameraPosition.field_1350).toFloat(),
            ).rotate(rotation)
        val screenUp =
            Vector3f(0f, 1f, 0f) // world up expressed in view space
                .rotate(rotation)
        val screenRight =
            Vector3f(1f, 1f, -1f) // a probe direction off the right/up/view planes
                .rotate(camera.method_23767())
        val fov = 0f
        val scale =
            LobbyCompat.project(
                gameRenderer,
                cameraPosition.method_1031(screenRight.x.toDouble(), screenRight.y.toDouble(), screenRight.z.toDouble()),
                fov,
            )
        val scaleX = scale.field_1352.toFloat()
        val scaleY = scale.field_1351.toFloat()
        if (!scaleX.isFinite() || !scaleY.isFinite() || scaleX <= 0f || scaleY <= 0f) return null
        // Depth and up-depth are negated so +z points away from the camera, as resolve expects.
        return resolve(offset.x, offset.y, -offset.z, screenUp.y, -screenUp.z, scaleX, scaleY, guiWidth, guiHeight)
    }

    /**
     * The projection behind [project], over a point already in view space (+x screen-right, +y screen-up, +z away
     * from the camera). [cameraUpY]/[cameraUpDepth] are the up and depth components of world up in that space.
     * [scaleX]/[scaleY] are the projection scales measured along right and up.
     */
    private fun resolve(
        x: Float,
        y: Float,
        z: Float,
        cameraUpY: Float,
        cameraUpDepth: Float,
        scaleX: Float,
        scaleY: Float,
        width: Float,
        height: Float,
    ): ScreenPoint? {
        if (!x.isFinite() || !y.isFinite() || !z.isFinite()) return null
        val length = sqrt(x * x + y * y + z * z)
        // A point within 0.0001 of the camera counts as on screen, with a default direction of (0,
        // 1).
        if (length < 0.0001f) return ScreenPoint(width / 2f, height / 2f, true, 0f, 1f) // standing on the point: dead centre
        // Points nearer than NEAR in depth skip projection, avoiding division by a tiny or
        // negative z.
        if (z > NEAR) {
            // With x=1, z=4 and scaleX=2, posX is 0.5, which lands at 0.75 of the width.
            val posX = x * scaleX / z
            val posY = y * scaleY / z
            // Inside the view: map normalized coordinates onto the GUI.
            if (posX in -1f..1f && posY in -1f..1f) {
                // The y value is flipped because GUI y grows downward.
                return ScreenPoint(
                    (posX + 1f) / 2f * width,
                    (1f - posY) / 2f * height,
                    true,
                    0f,
                    1f,
                )
            }
        }
        // Off screen or behind the camera: the direction of the projected ray is blended into the bearing on the
        // horizontal plane as the point moves behind the camera.
        val clampAngle = atan2(-y * scaleY * height, x * scaleX * width)
        val forward = z * cameraUpY - cameraUpDepth * y
        val flat = sqrt(x * x + forward * forward)
        // A point straight above or below has no horizontal bearing, so only the projected
        // direction is used.
        if (flat < 0.0001f) return ScreenPoint(width / 2f, height / 2f, false, cos(clampAngle), sin(clampAngle))
        // Ahead maps to angle -π/2 (screen up), behind to π/2 (screen down), and right to 0.
        val triadAngle = atan2(-cos(atan2(x, forward)), sin(atan2(x, forward)))
        // forward/flat of 0.2 or more gives 0, and -0.2 or less gives 1.
        val behind = smoothstep(BLEND, -BLEND, forward / flat) // 0 in front of the camera, 1 deeply behind it
        val angle = lerpAngle(clampAngle, triadAngle, behind)
        return ScreenPoint(width / 2f, height / 2f, false, cos(angle), sin(angle))
    }

    /** The half-width of the angle blend band, as a fraction of the horizontal distance (see [resolve]). */
    private const val BLEND = 0.2f

    private fun smoothstep(edge0: Float, edge1: Float, value: Float): Float {
        // Reversed edges make the divisor negative, so the curve falls as value rises.
        val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Blend angle [a] toward [b] by [t], always along the short way around the circle. */
    private fun lerpAngle(a: Float, b: Float, t: Float): Float {
        // Kotlin % keeps the dividend's sign, so delta starts in (-TAU, TAU). For a=3 and b=-3,
        // delta is -6, which folds to about 0.28 and blends across ±π.
        var delta = (b - a) % TAU
        if (delta > PI_F) delta -= TAU
        if (delta < -PI_F) delta += TAU
        return a + delta * t
    }

    /**
     * The result is folded into [-π, π] in the same way as lerpAngle.
     */
    internal fun wrap(angle: Float): Float {
        var a = angle % TAU
        if (a > PI_F) a -= TAU
        if (a < -PI_F) a += TAU
        return a
    }
}
