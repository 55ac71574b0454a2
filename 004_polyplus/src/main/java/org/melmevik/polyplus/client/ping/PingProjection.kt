/*
 * Maps a world position to GUI pixels by building a camera basis itself rather than reading the
 * renderer's matrices. project takes its camera from detachedView when the active render view
 * faces away from the player's look, and otherwise from entityView. entityView interpolates the
 * rotation and, in third person, backs the eye off by a block-clipped distance from
 * thirdPersonDistance. The world offset is then split into depth, right and up parts and passed to
 * resolve. resolve either places the point on screen or returns the centre plus a unit direction
 * that blends toward the way to turn; nothing is kept between calls.
 */
package org.melmevik.polyplus.client.ping

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_24654288
import net.minecraft.unmapped.C_34399650
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_74425583
import net.minecraft.unmapped.C_93577926
import net.minecraft.unmapped.C_94584382
import org.melmevik.oneconfig.api.platform.v1.Platform
import org.melmevik.polyplus.mixin.client.ping.PingFovInvoker
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Projects world points into GUI coordinates by hand, rebuilding the camera from the view entity
 * (or the active render view when it differs) and the game's current FOV.
 */
object PingProjection {

    /** Minimum view depth for a point to be projected onto the screen. */
    private const val NEAR = 0.05f

    /** Half-width of the band over which the off-screen direction blends from screen bearing to turn direction. */
    private const val BLEND = 0.2f

    /** Third-person camera distance before clipping against blocks. */
    private const val THIRD_PERSON_DISTANCE = 4.0

    /** Offset of the eight corner rays used to clip the third-person camera. */
    private const val CLIP_JITTER = 0.1

    /** Dot product above which the active view counts as the player's own look. */
    private const val LOOK_MATCH = 0.9999

    /**
     * Float forms of π and 2π used by lerpAngle and wrap, so angle wrapping stays in Float.
     */
    private const val PI_F = 3.1415927f
    private const val TAU = 6.2831855f

    /** Camera position plus the cosines and sines of its yaw and pitch. */
    class CameraView(
        val x: Double, val y: Double, val z: Double,
        val cosYaw: Double, val sinYaw: Double, val cosPitch: Double, val sinPitch: Double
    ) {
        // Unit look direction
        val forwardX get() = -sinYaw * cosPitch
        /**
         * Positive pitch gives negative y, so pitch grows as the view tips down; at yaw 0 and
         * pitch 0 the forward vector is (0, 0, 1).
         */
        val forwardY get() = -sinPitch
        val forwardZ get() = cosYaw * cosPitch
    }

    /**
     * Both sizes are read from the Platform screen on every call; project gives up when either is
     * zero or negative.
     */
    fun guiWidth(): Float {
        return Platform.screen().guiWidth()
    }

    fun guiHeight(): Float {
        return Platform.screen().guiHeight()
    }

    /**
     * Where a world point lands on screen. Points off screen or behind the camera give the screen centre plus a
     * direction toward them. Null for an empty screen, a missing camera, an unusable FOV or non-finite view coordinates.
     */
    fun project(x: Double, y: Double, z: Double, partialTicks: Float): ScreenPoint? {
        val w = guiWidth()
        val h = guiHeight()
        if (w <= 0f || h <= 0f) return null

        val mc = Minecraft.m_20213497()
        val camera = mc.m_67314413() ?: return null
        // The active render view wins when it is detached from the player's look, so markers
        // follow that view; camera is only used when detachedView returns null.
        val view = detachedView(partialTicks) ?: entityView(camera, partialTicks)
        // Camera basis: forward, horizontal right, and up = right x forward
        val fx = view.forwardX
        val fy = view.forwardY
        val fz = view.forwardZ
        // At yaw 0 the right vector is (-1, 0, 0), and its dot product with forward is zero for
        // any pitch.
        val rx = -view.cosYaw
        val rz = -view.sinYaw
        // At yaw 0 and pitch 0 this gives up = (0, 1, 0); in general its y part equals cosPitch,
        // which resolve receives as worldUpY.
        val ux = -rz * fy
        val uy = rz * fx - rx * fz
        val uz = rx * fy
        // Example at yaw 0 and pitch 0, with the point 1 block toward -x and 2 ahead of the
        // camera: d = 2, r = 1, u = 0.
        val dx = x - view.x
        val dy = y - view.y
        val dz = z - view.z
        // View d (depth), r (right), u (up) of the world offset
        val d = dx * fx + dy * fy + dz * fz
        val r = dx * rx + dz * rz // the right vector has no vertical part
        val u = dx * ux + dy * uy + dz * uz

        // The FOV is sampled through the invoker at partialTicks, with true as its second
        // argument.
        val fov = (mc.f_19113424 as PingFovInvoker).`polyplus$pingFov`(partialTicks, true).toDouble()
        // For a 70 degree FOV, half is about 0.700.
        val half = tan(Math.toRadians(fov / 2.0))
        // The aspect falls back to 1.0 when the divisor is zero or negative, so the division is
        // never by zero.
        val aspect = if (mc.f_74192110 > 0) mc.f_31800787.toDouble() / mc.f_74192110 else 1.0
        if (half <= 0.0 || !half.isFinite()) return null // a degenerate FOV would put every marker at NaN
        // Projection scales: vertical 1/tan(fov/2), horizontal also divided by the aspect ratio
        return resolve(
            r.toFloat(), u.toFloat(), d.toFloat(),
            uy.toFloat(), fy.toFloat(),
            (1.0 / (half * aspect)).toFloat(), (1.0 / half).toFloat(),
            w, h
        )
    }

    /**
     * The camera taken from the active render view, or null when that view has no rotation or matches the
     * player's own look (front view compared with yaw turned and pitch flipped).
     */
    internal fun detachedView(partialTicks: Float): CameraView? {
        val mc = Minecraft.m_20213497()
        val player = mc.f_28396371 ?: return null
        val camera = mc.m_67314413() ?: return null
        // horizontal, vertical, up1z and upz become cosYaw, sinYaw, cosPitch and sinPitch of the
        // returned CameraView, and the dot product below reads them the same way.
        val horizontal = C_93577926.m_31936200()
        val vertical = C_93577926.m_45107731()
        // Zero for both values cannot be a cosine and sine pair, so the view counts as unset.
        if (horizontal == 0.0 && vertical == 0.0) return null

        val up1z = C_93577926.m_22523009()
        val upz = C_93577926.m_53664240() * horizontal - C_93577926.m_75620942() * vertical
        val shiftYaw = mc.f_58088711.f_33865429 == 2 // Front view: the camera faces the player
        val cameraYaw = Math.toRadians((if (shiftYaw) player.f_80130373 + 180f else player.f_80130373).toDouble())
        val cameraPitch = Math.toRadians((if (shiftYaw) -player.f_03549461 else player.f_03549461).toDouble())
        // Dot product of the view's forward direction and the player's look direction
        val dot = -vertical * up1z * -sin(cameraYaw) * cos(cameraPitch) +
            upz * sin(cameraPitch) + horizontal * up1z * cos(cameraYaw) * cos(cameraPitch)
        // Both directions are unit vectors, so dot is at most 1; 0.9999 allows about 0.8 degrees
        // between them, and within that range the entity camera is used instead.
        if (dot >= LOOK_MATCH) return null

        val pos = C_93577926.m_33284658(camera, partialTicks)
        return CameraView(
            pos.f_96140729, pos.f_95060918, pos.f_88390642,
            horizontal, vertical, up1z, upz
        )
    }

    /** The camera built from the view entity, with the third-person offset and the front-view turn. */
    private fun entityView(camera: C_42232651, partialTicks: Float): CameraView {
        val mc = Minecraft.m_20213497()
        val pos = camera.m_53162711(partialTicks)
        // Rotation is interpolated from previous to current: previous 10, current 20 and
        // partialTicks 0.25 give 12.5.
        var yaw = camera.f_74900774 + (camera.f_80130373 - camera.f_74900774) * partialTicks
        var pitch = camera.f_45219594 + (camera.f_03549461 - camera.f_45219594) * partialTicks
        // Perspective 0 keeps the camera at pos, anything above 0 moves it, and 2 also turns it
        // round; when sleeping holds, the camera stays at pos.
        val perspective = mc.f_58088711.f_33865429
        val sleeping = camera is C_74425583 && camera.m_18110524()

        var cx = pos.f_96140729
        var cy = pos.f_95060918
        var cz = pos.f_88390642
        // Third person: move back from the eye along the look direction
        if (perspective > 0 && !sleeping) {
            // Adding 180 to pitch negates both the cosine and the sine, so in front view the
            // offset vector is the reverse of the look, and the subtraction below moves the camera
            // ahead of the player instead of behind.
            val pitchBack = if (perspective == 2) camera.f_03549461 + 180f else camera.f_03549461
            val yawRad = Math.toRadians(camera.f_80130373.toDouble())
            val pitchRad = Math.toRadians(pitchBack.toDouble())
            val bx = -sin(yawRad) * cos(pitchRad)
            val bz = cos(yawRad) * cos(pitchRad)
            val by = -sin(pitchRad)
            // out is at most THIRD_PERSON_DISTANCE and shrinks when blocks lie along the rays.
            val out = thirdPersonDistance(pos, bx, by, bz)
            cx -= bx * out
            cy -= by * out
            cz -= bz * out
            if (perspective == 2) { yaw += 180f; pitch = -pitch } // Front view looks back at the player
        }

        val yawRad = Math.toRadians(yaw.toDouble())
        val pitchRad = Math.toRadians(pitch.toDouble())
        return CameraView(
            cx, cy, cz,
            cos(yawRad), sin(yawRad), cos(pitchRad), sin(pitchRad)
        )
    }

    /** Third-person camera distance, shortened to the nearest block hit along eight jittered rays. */
    private fun thirdPersonDistance(eye: C_94584382, ox: Double, oy: Double, oz: Double): Double {
        // Without a world nothing can block the camera, so the full distance is returned.
        val world: C_34399650 = Minecraft.m_20213497().f_26407825 ?: return THIRD_PERSON_DISTANCE
        var allowed = THIRD_PERSON_DISTANCE
        for (corner in 0 until 8) {
            // The low three bits of corner pick the sign on x, y and z: corner 5 (binary 101)
            // gives +0.1, -0.1, +0.1, so the rays start at the corners of a small cube around the
            // eye.
            val sx = ((corner and 1) * 2 - 1) * CLIP_JITTER
            val sy = (((corner shr 1) and 1) * 2 - 1) * CLIP_JITTER
            val sz = (((corner shr 2) and 1) * 2 - 1) * CLIP_JITTER
            val near = C_94584382(eye.f_96140729 + sx, eye.f_95060918 + sy, eye.f_88390642 + sz)
            val far = C_94584382(
                eye.f_96140729 - ox * THIRD_PERSON_DISTANCE + sx + sz,
                eye.f_95060918 - oy * THIRD_PERSON_DISTANCE + sy,
                eye.f_88390642 - oz * THIRD_PERSON_DISTANCE + sz
            )
            // A null hit leaves allowed unchanged; otherwise the smallest hitDistance over the
            // eight rays is kept.
            val hit: C_24654288? = world.m_82559274(near, far)
            if (hit != null) {
                val hitDistance = hit.f_94083482.m_74339345(eye)
                if (hitDistance < allowed) allowed = hitDistance
            }
        }
        return allowed
    }

    /** Turns view-space coordinates into an on-screen position or an off-screen direction. */
    private fun resolve(
        r: Float, u: Float, d: Float,
        worldUpY: Float, worldUpDepth: Float, scaleX: Float, scaleY: Float,
        w: Float, h: Float
    ): ScreenPoint? {
        // Non-finite inputs give null, which project returns as is.
        if (!r.isFinite() || !u.isFinite() || !d.isFinite()) return null
        val mag = sqrt(r * r + u * u + d * d)
        // At the camera itself: treat as dead centre
        if (mag < 0.0001f) return ScreenPoint(w / 2f, h / 2f, true, 0f, 1f)
        // Points within NEAR of the camera plane or behind it skip projection and fall through to
        // the off-screen branch.
        if (d > NEAR) {
            // In front: normalised device coordinates to GUI pixels
            val nx = r * scaleX / d
            val ny = u * scaleY / d
            if (nx in -1f..1f && ny in -1f..1f) {
                // GUI y grows downward, hence 1 - ny.
                return ScreenPoint((nx + 1f) / 2f * w, (1f - ny) / 2f * h, true, 0f, 1f)
            }
        }
        // Off screen: direction from the centre, blending from the screen bearing toward the way to turn as the point goes behind
        val viewAngle = atan2(-u * scaleY * h, r * scaleX * w)
        // flatDepth is the offset along the horizontal look direction with pitch removed: uy is
        // cosPitch and fy is -sinPitch, so it equals cosPitch*d + sinPitch*u; flat is then the
        // horizontal distance.
        val flatDepth = worldUpY * d - worldUpDepth * u
        val flat = sqrt(r * r + flatDepth * flatDepth)
        // Straight above or below the camera the horizontal bearing is undefined, so only the
        // screen bearing is used.
        if (flat < 0.0001f) return ScreenPoint(w / 2f, h / 2f, false, cos(viewAngle), sin(viewAngle))
        // turn is the horizontal bearing, 0 ahead and ±π behind; turnAngle maps ahead to screen
        // up, right to right, behind to down and left to left.
        val turn = atan2(r, flatDepth)
        val turnAngle = atan2(-cos(turn), sin(turn))
        // flatDepth/flat is the cosine of that bearing: 0.2 or more gives t = 0 (screen bearing
        // only), -0.2 or less gives t = 1 (turn direction only), and 0, a point level to the side,
        // gives t = 0.5.
        val t = smoothstep(BLEND, -BLEND, flatDepth / flat)
        val angle = lerpAngle(viewAngle, turnAngle, t)
        return ScreenPoint(w / 2f, h / 2f, false, cos(angle), sin(angle))
    }

    /** Interpolates between two angles along the shorter way round. */
    private fun lerpAngle(from: Float, to: Float, t: Float): Float {
        // Kotlin's % keeps the dividend's sign, so delta lands in (-2π, 2π) and the two steps
        // below bring it into [-π, π]; going from 3 to -3 gives delta -6, then about 0.283, so the
        // path crosses π instead of passing 0.
        var delta = (to - from) % TAU
        if (delta > PI_F) delta -= TAU
        if (delta < -PI_F) delta += TAU
        return from + delta * t
    }

    /**
     * The edges may come in either order; resolve passes them descending, so t rises as value
     * falls from 0.2 to -0.2.
     */
    private fun smoothstep(edge0: Float, edge1: Float, value: Float): Float {
        val t = ((value - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
        return t * t * (3f - 2f * t)
    }

    /** Wraps an angle into [-PI, PI]. */
    internal fun wrap(angle: Float): Float {
        // The same remainder rule as in lerpAngle applies: 4 becomes about -2.283.
        val m = angle % TAU
        return if (m > PI_F) m - TAU else if (m < -PI_F) m + TAU else m
    }
}
