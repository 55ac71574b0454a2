package org.melmevik.polyplus.client.ping

import net.minecraft.client.Minecraft
import org.joml.Quaternionf
import org.joml.Vector3f
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.client.lobby.LobbyCompat
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

/** Projects a world position onto the GUI. Off screen it yields the direction an edge arrow should point, blending smoothly when the target is near straight above or below the camera. */
internal object PingProjection {

    fun guiWidth(): Float = Platform.screen().guiWidth()

    fun guiHeight(): Float = Platform.screen().guiHeight()

    /** GUI-space projection, or null when it cannot be computed. */
    fun project(x: Double, y: Double, z: Double, partialTicks: Float): ScreenPoint? {
        val guiWidth = guiWidth()
        val guiHeight = guiHeight()
        if (guiWidth <= 0f || guiHeight <= 0f) return null

        val renderer = Minecraft.getInstance().gameRenderer
        val camera = LobbyCompat.camera(renderer)
        val cameraPos = LobbyCompat.cameraPosition(renderer)
        val cameraToWorld = Quaternionf(camera.rotation())
        val worldToCamera = Quaternionf(cameraToWorld).conjugate()

        val view = Vector3f(
            (x - cameraPos.x).toFloat(),
            (y - cameraPos.y).toFloat(),
            (z - cameraPos.z).toFloat()
        ).rotate(worldToCamera)

        val worldUp = Vector3f(0f, 1f, 0f).rotate(worldToCamera)
        val probe = Vector3f(1f, 1f, -1f).rotate(cameraToWorld)
        val fov = 0f
        // Projecting a known camera-space point yields the projection's per-axis scale.
        val projA = LobbyCompat.project(renderer, cameraPos.add(probe.x.toDouble(), probe.y.toDouble(), probe.z.toDouble()), fov)
        val scaleX = projA.x.toFloat()
        val scaleY = projA.y.toFloat()
        if (!scaleX.isFinite() || !scaleY.isFinite() || scaleX <= 0f || scaleY <= 0f) return null

        // The camera looks along -Z, so forward depth is -z.
        return resolve(view.x, view.y, -view.z, worldUp.y, -worldUp.z, scaleX, scaleY, guiWidth, guiHeight)
    }

    /**
     * Resolves a camera-space position into a screen point. [clipX] is right, [clipUp] is up and [z]
     * is forward (positive ahead). [worldUpY]/[worldUpDepth] are world up's camera-space up and forward
     * components, and [scaleX]/[scaleY] are the projection scale. In front of the camera and on screen
     * it returns the onscreen position; otherwise only the arrow direction matters, blended via
     * smoothstep between the screen-space bearing and the turn bearing.
     */
    private fun resolve(
        clipX: Float,
        clipUp: Float,
        z: Float,
        worldUpY: Float,
        worldUpDepth: Float,
        scaleX: Float,
        scaleY: Float,
        guiWidth: Float,
        guiHeight: Float,
    ): ScreenPoint? {
        if (!clipX.isFinite() || !clipUp.isFinite() || !z.isFinite()) return null

        val length = sqrt(clipX * clipX + clipUp * clipUp + z * z)
        if (length < 1e-4f) return ScreenPoint(guiWidth / 2f, guiHeight / 2f, true, 0f, 1f)

        // Below NEAR, dividing by z would blow up or flip sign.
        if (z > NEAR) {
            val ndcX = clipX * scaleX / z
            val ndcY = clipUp * scaleY / z
            if (ndcX in -1f..1f && ndcY in -1f..1f) {
                // For example, ndcX 0.5 with guiWidth 400 gives x 300.
                return ScreenPoint((ndcX + 1f) / 2f * guiWidth, (1f - ndcY) / 2f * guiHeight, true, 0f, 1f)
            }
        }

        // Not divided by z, so the sign stays correct behind the camera. y is negated because GUI
        // y grows downward.
        val viewBearing = atan2(-clipUp * scaleY * guiHeight, clipX * scaleX * guiWidth)

        // Forward depth measured in the horizontal plane.
        val perpUp = worldUpY * z - worldUpDepth * clipUp
        val perpLength = sqrt(clipX * clipX + perpUp * perpUp)
        // Straight above or below there is no horizontal direction, so only the view bearing is
        // used.
        if (perpLength < 1e-4f) return ScreenPoint(guiWidth / 2f, guiHeight / 2f, false, cos(viewBearing), sin(viewBearing))

        val turn = atan2(clipX, perpUp)
        // Maps turn to a GUI bearing with y down: ahead (0) gives -π/2 (up), right (π/2) gives 0,
        // behind (π) gives π/2 (down).
        val turnBearing = atan2(-cos(turn), sin(turn))

        // perpUp/perpLength is the cosine of turn. Smoothstep from BLEND down to -BLEND keeps the
        // screen bearing for targets ahead (≥0.2) and the turn bearing for targets behind (≤-0.2),
        // blending between.
        val bearing = lerpAngle(viewBearing, turnBearing, smoothstep(BLEND, -BLEND, perpUp / perpLength))
        return ScreenPoint(guiWidth / 2f, guiHeight / 2f, false, cos(bearing), sin(bearing))
    }

    private fun smoothstep(edgeZero: Float, edgeOne: Float, value: Float): Float {
        val t = ((value - edgeZero) / (edgeOne - edgeZero)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Shortest-arc interpolation between two angles. */
    private fun lerpAngle(from: Float, to: Float, fraction: Float): Float {
        // Kotlin % keeps the dividend's sign, so delta lies in (-TAU, TAU) before folding.
        // Example: from 3, to -3 gives -6, then 0.28, crossing ±π.
        var delta = (to - from) % TAU
        if (delta > PI_F) delta -= TAU
        if (delta < -PI_F) delta += TAU
        return from + delta * fraction
    }

    /**
     * Result lies in [-π, π].
     */
    internal fun wrap(angle: Float): Float {
        var a = angle % TAU
        if (a > PI_F) a -= TAU
        if (a < -PI_F) a += TAU
        return a
    }

    /** Minimum forward depth (positive ahead) for an onscreen projection. */
    private const val NEAR = 0.05f

    /** Half-width of the smoothstep window for blending the off-screen arrow direction. */
    private const val BLEND = 0.2f

    private const val PI_F = PI.toFloat()
    private const val TAU = (2.0 * PI).toFloat()
}
