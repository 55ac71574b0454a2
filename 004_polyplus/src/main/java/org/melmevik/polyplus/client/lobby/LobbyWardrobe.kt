/*
 * Drives the lobby wardrobe camera and avatar. advance moves a linear progress value toward open
 * or closed, and amount turns it into an eased 0 to 1 weight. pose first re-measures the worn
 * cosmetics, but only when the list changes. It then eases the shown screen rectangle and the
 * camera distance toward their targets and returns an aim point that puts the subject in that
 * rectangle. poseAvatar uses the same weight to turn the avatar toward the camera. All state lives
 * in this object, and reset clears the eased values so the next pose snaps straight to its
 * targets.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_22168528
import net.minecraft.unmapped.C_94584382
import org.melmevik.oneconfig.api.ui.v1.a11y.Motion
import org.melmevik.polyplus.client.cosmetics.CosmeticAssetCache
import org.melmevik.polyplus.client.cosmetics.runtime.AttachedCosmetic
import org.melmevik.polyplus.client.gui.preview.PlayerPreviewSource
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

internal object LobbyWardrobe {

    var open: Boolean = false
    var turn: Float = 0f
    var restTurn: Float = 0f
    /**
     * Target screen rectangle as left, top, right, bottom. The default gives centerX = 0.25 + 0.75
     * - 1 = 0 and centerY = 1 - 0.1 - 0.9 = 0, so pose applies no sideways or vertical shift.
     */
    var frame: Frame = Frame(0.25f, 0.1f, 0.75f, 0.9f)
    var preview: PlayerPreviewSource.Override? = null

    /**
     * Linear open progress, kept in 0..1 by advance.
     */
    private var progress: Double = 0.0
    /**
     * Zero means no distance has been fitted yet, so the next pose snaps instead of easing. After
     * a fit it is never zero again, because wanted is at least MIN_DISTANCE.
     */
    private var fitted: Double = 0.0
    private var settled: Frame? = null
    private var measured: List<AttachedCosmetic>? = null
    private var extent = Extent(emptyList(), BODY_HEIGHT, 0.0)

    /**
     * Smootherstep 6t^5 - 15t^4 + 10t^3, which starts and ends with zero slope. For example,
     * progress 0.5 gives 0.5, and progress 0.25 gives about 0.10.
     */
    val amount: Double get() = progress * progress * progress * (progress * (progress * 6.0 - 15.0) + 10.0)

    /**
     * Stays 0 until amount passes 0.12 and reaches 1 at amount 0.52.
     */
    val castFade: Double get() = ((amount - CAST_FADE_START) / CAST_FADE_SPAN).coerceIn(0.0, 1.0)

    fun advance(elapsed: Double) {
        // Reduced motion jumps the whole way in one call. Otherwise a full open or close takes
        // OPEN_SECONDS of elapsed time.
        val step = if (Motion.reduced) 1.0 else elapsed / OPEN_SECONDS
        progress = (progress + if (open) step else -step).coerceIn(0.0, 1.0)
    }

    fun reset() {
        progress = 0.0
        fitted = 0.0
        settled = null
        preview = null
        measured = null
    }

    fun pose(shot: LobbyShot, feet: C_94584382, worn: List<AttachedCosmetic>, fov: Float, elapsed: Double, time: Double): Pose {
        measure(worn)
        val mc = Minecraft.m_20213497()
        // Frame-rate-independent easing factor. For example, elapsed 0.1 gives 1 - e^-0.5 ≈ 0.39
        // of the remaining gap per call.
        val blend = 1.0 - exp(-elapsed * FIT_RATE)
        val shown = settleFrame(blend.toFloat())
        val aspect = mc.window.width.toDouble() / mc.window.height.coerceAtLeast(1)
        val tangent = tan(Math.toRadians(fov / 2.0))
        val height = extent.top - extent.bottom
        val freeWidth = (shown.right - shown.left).toDouble().coerceAtLeast(0.1)
        val freeHeight = (shown.bottom - shown.top).toDouble().coerceAtLeast(0.1)
        // Picks the larger of the distances that fit the height into the frame's height and the
        // turned width into its width, plus a 10% margin. For example, height 1.9, fov 70 (tangent
        // ≈ 0.70) and freeHeight 0.8 give 1.9 / 1.12 × 1.1 ≈ 1.87, which the clamp then raises to
        // 4.6.
        val needed = max(
            height / (2.0 * tangent * freeHeight),
            extent.span(restTurn) / (2.0 * tangent * aspect * freeWidth),
        ) * FIT_MARGIN
        val wanted = needed.coerceIn(MIN_DISTANCE, MAX_DISTANCE)
        fitted = if (fitted == 0.0) wanted else fitted + (wanted - fitted) * blend
        val yaw = shot.yaw + sin(time * 0.17) * SWAY_YAW
        val pitch = shot.pitch + sin(time * 0.23 + 2.0) * SWAY_PITCH
        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        val look = C_94584382(-sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))
        val right = C_94584382(-cos(yawRad), 0.0, -sin(yawRad))
        val up = right.m_19123419(look)
        // Half the visible height at the fitted distance. The aim is offset by this amount times
        // the frame-center offsets, with aspect scaling the sideways part.
        val halfHeight = fitted * tangent
        val centerX = (shown.left + shown.right - 1f).toDouble()
        val centerY = (1f - shown.top - shown.bottom).toDouble()
        val subject = feet.m_88858529(0.0, (extent.top + extent.bottom) / 2.0, 0.0)
        val shifted = subject.m_70240096(right.scale(centerX * halfHeight * aspect))
        val aim = shifted.m_70240096(up.scale(centerY * halfHeight))
        return Pose(aim, yaw, pitch, fitted)
    }

    private fun settleFrame(blend: Float): Frame {
        // On the first call settled is null, so from equals frame and the frame snaps rather than
        // easing.
        val from = settled ?: frame
        val next = Frame(
            from.left + (frame.left - from.left) * blend,
            from.top + (frame.top - from.top) * blend,
            from.right + (frame.right - from.right) * blend,
            from.bottom + (frame.bottom - from.bottom) * blend,
        ).also { settled = it }
        return next
    }

    fun poseAvatar(avatar: LobbyAvatar, shot: LobbyShot, time: Double) {
        val blend = amount.toFloat()
        // Does nothing while closed, or before the avatar has landed, so the rest pose is left
        // untouched.
        if (blend <= 0f || avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        // Faces opposite the shot's yaw, plus the user's turn. The blend then moves the yaw along
        // the shortest wrapped arc from the rest yaw.
        val facing = shot.yaw + 180f + turn
        val yaw = avatar.rest.yaw + LobbyMth.wrapDegrees(facing - avatar.rest.yaw) * blend
        // Counter-rotates the head by 60% of the turn, capped at ±40. For example, a turn of 90
        // gives -54, which is capped to -40.
        val toCamera = (-LobbyMth.wrapDegrees(turn) * HEAD_FOLLOW).coerceIn(-HEAD_LIMIT, HEAD_LIMIT)
        avatar.face(yaw, (toCamera + sin(time * 0.43).toFloat() * HEAD_SWAY) * blend)
    }

    fun previewCape(): C_22168528? {
        val source = preview ?: return null
        val cape = source.capeCosmeticId
        // Prefers a cached cosmetic cape. The Mojang cape is used when there is no cosmetic id or
        // no cached resource for it.
        if (cape != null) CosmeticAssetCache.getCapeResource(cape)?.let { return it }
        return source.mojangCape
    }

    private fun measure(worn: List<AttachedCosmetic>) {
        // Relies on list equality, so an equal list skips the geometry walk entirely.
        if (worn == measured) return
        measured = worn
        // Starting at the plain body height and at 0 means cosmetics can only enlarge the vertical
        // extent, never shrink it.
        var top = BODY_HEIGHT
        var bottom = 0.0
        val points = ArrayList<Pair<Double, Double>>()
        for (cosmetic in worn) {
            val scale = cosmetic.scale / PIXELS_PER_BLOCK
            // Animated cosmetics scale their horizontal corners by 0.7 instead of 1.0. Heights are
            // never scaled by reach.
            val reach = if (cosmetic.animation != null) ANIMATED_SWEEP else BODY_SPAN
            for (bone in cosmetic.model.geometry.bones.values) {
                for (cube in bone.cubes) {
                    for (x in listOf(cube.origin.x, cube.origin.x + cube.size.x)) {
                        for (z in listOf(cube.origin.z, cube.origin.z + cube.size.z)) {
                            // Records the four horizontal corners of each cube, converted from
                            // pixels to blocks.
                            points.add(x * scale * reach to z * scale * reach)
                        }
                    }
                    top = max(top, (cube.origin.y + cube.size.y) * scale)
                    bottom = min(bottom, cube.origin.y * scale)
                }
            }
        }
        extent = Extent(points, top, bottom)
    }

    class Frame(val left: Float, val top: Float, val right: Float, val bottom: Float)

    class Pose(val aim: C_94584382, val yaw: Double, val pitch: Double, val distance: Double)

    private class Extent(val points: List<Pair<Double, Double>>, val top: Double, val bottom: Double) {
        fun span(turnDegrees: Float): Double {
            val radians = Math.toRadians(turnDegrees.toDouble())
            // Projects every corner onto the axis rotated by the turn and keeps the farthest one.
            val across = points.maxOfOrNull { (x, z) -> abs(x * cos(radians) + z * sin(radians)) } ?: 0.0
            // Doubles the result for both sides and floors it at 1.0. An empty point list
            // therefore yields 1.0.
            return (across * 2.0).coerceAtLeast(1.0)
        }
    }

    private const val OPEN_SECONDS = 0.95
    private const val FIT_RATE = 5.0
    private const val FIT_MARGIN = 1.10
    private const val MIN_DISTANCE = 4.6
    private const val MAX_DISTANCE = 11.0
    private const val SWAY_YAW = 0.5
    private const val SWAY_PITCH = 0.25
    private const val HEAD_FOLLOW = 0.6f
    private const val HEAD_LIMIT = 40f
    private const val HEAD_SWAY = 5f
    private const val BODY_HEIGHT = 1.9
    private const val BODY_SPAN = 1.0
    private const val PIXELS_PER_BLOCK = 16.0
    private const val CAST_FADE_START = 0.12
    private const val CAST_FADE_SPAN = 0.40
    private const val ANIMATED_SWEEP = 0.70
}
