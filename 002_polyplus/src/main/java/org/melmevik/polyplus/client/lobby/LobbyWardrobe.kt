/*
 * Poses the camera and the player's avatar for the lobby wardrobe view while it opens and closes.
 * advance moves a 0..1 progress value toward open or closed, and amount eases it for the avatar
 * and the cast fade. pose measures the worn cosmetics, then picks a camera distance and aim that
 * fit the body and those cosmetics inside the target frame. Frame edges, distance and progress are
 * shared state that carries from call to call, so each call eases from the previous result. reset
 * clears that state so the next pose snaps instead of easing.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.client.Minecraft
import net.minecraft.core.ClientAsset
import net.minecraft.resources.Identifier
import net.minecraft.util.Mth
import net.minecraft.world.entity.player.PlayerSkin
import net.minecraft.world.phys.Vec3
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
    private const val OPEN_SECONDS = 0.95
    private const val FIT_RATE = 5.0
    private const val FIT_MARGIN = 1.1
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
    private const val CAST_FADE_SPAN = 0.4
    private const val ANIMATED_SWEEP = 0.7

    /**
     * Screen fractions measured from the top-left corner. The default keeps the middle 50% of the
     * width and 80% of the height.
     */
    class Frame(val left: Float, val top: Float, val right: Float, val bottom: Float)

    var open = false
    var turn = 0f
    var restTurn = 0f
    var frame = Frame(0.25f, 0.10f, 0.75f, 0.90f)
    var preview: PlayerPreviewSource.Override? = null

    private var progress = 0.0
    private var fitted = 0.0
    private var settled: Frame? = null

    private var measured: List<AttachedCosmetic>? = null
    private var extent = Extent(emptyList(), BODY_HEIGHT, 0.0)

    /**
     * Smootherstep of progress (6t⁵−15t⁴+10t³). It starts and ends with zero slope, and progress
     * 0.5 gives 0.5.
     */
    val amount: Double get() = progress * progress * progress * (progress * (progress * 6.0 - 15.0) + 10.0)

    /**
     * Maps amount 0.12..0.52 onto 0..1. For example, an amount of 0.32 gives 0.5.
     */
    val castFade: Double get() = ((amount - CAST_FADE_START) / CAST_FADE_SPAN).coerceIn(0.0, 1.0)

    fun advance(elapsed: Double) {
        // With reduced motion the step is a whole unit, so one call jumps straight to fully open
        // or closed.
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

    fun pose(shot: LobbyShot, feet: Vec3, worn: List<AttachedCosmetic>, fov: Float, elapsed: Double, time: Double): Pose {
        measure(worn)
        val minecraft = Minecraft.getInstance()
        // Frame-rate independent easing factor. An elapsed time of 0.05 s gives 1−e^−0.25 ≈ 0.22
        // of the remaining gap closed.
        val blend = 1.0 - exp(-elapsed * FIT_RATE)
        val shown = settleFrame(blend.toFloat())
        val aspect = minecraft.window.width.toDouble() / minecraft.window.height.coerceAtLeast(1)
        val halfTan = tan(Math.toRadians(fov / 2.0))
        val height = extent.top - extent.bottom
        val freeWidth = (shown.right - shown.left).toDouble().coerceAtLeast(0.1)
        val freeHeight = (shown.bottom - shown.top).toDouble().coerceAtLeast(0.1)
        // At distance d the view is 2·d·halfTan tall, so filling freeHeight of the screen needs
        // height/(2·halfTan·freeHeight). Width uses the same formula with aspect. For example, fov
        // 70 (halfTan ≈ 0.70), height 1.9 and freeHeight 0.8 give 1.70, which becomes 1.87 with
        // the margin and is then clamped up to 4.6.
        val needed = max(height / (2.0 * halfTan * freeHeight), extent.span(restTurn) / (2.0 * halfTan * aspect * freeWidth)) * FIT_MARGIN
        val wanted = needed.coerceIn(MIN_DISTANCE, MAX_DISTANCE)
        // Zero means nothing has been fitted since reset, so the first pose takes the wanted
        // distance directly.
        fitted = if (fitted == 0.0) wanted else fitted + (wanted - fitted) * blend
        val yaw = shot.yaw + sin(time * 0.17) * SWAY_YAW
        val pitch = shot.pitch + sin(time * 0.23 + 2.0) * SWAY_PITCH
        val yawRad = Math.toRadians(yaw)
        val pitchRad = Math.toRadians(pitch)
        // Forward vector from the swayed yaw and pitch. The right vector stays horizontal, and up
        // is derived from the two so all three are perpendicular.
        val look = Vec3(-sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))
        val right = Vec3(-cos(yawRad), 0.0, -sin(yawRad))
        val up = right.cross(look)
        val halfHeight = fitted * halfTan
        // Frame centre in normalized device units, −1..1. Left 0.5 and right 1.0 give 0.5, so the
        // subject sits halfway toward the right edge.
        val centerX = (shown.left + shown.right - 1.0f).toDouble()
        // Negated because frame fractions grow downward while the up vector points up.
        val centerY = (1.0f - shown.top - shown.bottom).toDouble()
        val subject = feet.add(0.0, (extent.top + extent.bottom) / 2.0, 0.0)
        // Shifts the aim opposite to the frame offset, so the subject's vertical midpoint lands at
        // the frame centre instead of the screen centre.
        val aim = subject.subtract(right.scale(centerX * halfHeight * aspect)).subtract(up.scale(centerY * halfHeight))
        return Pose(aim, yaw, pitch, fitted)
    }

    private fun settleFrame(blend: Float): Frame {
        // With nothing settled yet, the frame starts at its target and does not animate in.
        val from = settled ?: frame
        val next =
            Frame(
                from.left + (frame.left - from.left) * blend,
                from.top + (frame.top - from.top) * blend,
                from.right + (frame.right - from.right) * blend,
                from.bottom + (frame.bottom - from.bottom) * blend,
            )
        settled = next
        return next
    }

    fun poseAvatar(avatar: LobbyAvatar, shot: LobbyShot, time: Double) {
        val blend = amount.toFloat()
        // Leaves the avatar untouched while the wardrobe is fully closed or the avatar has not
        // landed.
        if (blend <= 0f || avatar.arrival != LobbyAvatar.Arrival.LANDED) return
        // Adding 180 to the camera yaw makes the avatar face the camera, and turn rotates it from
        // there.
        val facing = shot.yaw + 180f + turn
        // Wrapping takes the short way round. At blend 0 the result stays at the rest yaw.
        val yaw = avatar.rest.yaw + Mth.wrapDegrees(facing - avatar.rest.yaw) * blend
        // The head partly counters the body turn. A turn of 90 gives −54, which is clamped to −40.
        val toCamera = (-Mth.wrapDegrees(turn) * HEAD_FOLLOW).coerceIn(-HEAD_LIMIT, HEAD_LIMIT)
        avatar.face(yaw, (toCamera + sin(time * 0.43).toFloat() * HEAD_SWAY) * blend)
    }

    fun previewCape(): Identifier? {
        val preview = preview ?: return null
        val id = preview.capeCosmeticId
        // A cosmetic cape wins when the cache resolves it. Otherwise the preview's own cape is
        // used, if it has one.
        val cosmeticCape = if (id != null) CosmeticAssetCache.getCapeResource(id) else null
        return cosmeticCape ?: preview.mojangCape
    }

    fun withPreviewCape(skin: PlayerSkin): PlayerSkin {
        val cape = previewCape() ?: return skin
        // Only the cape texture changes; the body, elytra, model and secure flag come from the
        // given skin.
        return PlayerSkin(skin.body, ClientAsset.ResourceTexture(cape) as ClientAsset.Texture, skin.elytra, skin.model, skin.secure)
    }

    private fun measure(worn: List<AttachedCosmetic>) {
        // List equality, so an equal list of cosmetics skips the geometry pass.
        if (worn == measured) return
        measured = worn
        // Starting from the body height and the feet keeps the extent at least as large as the
        // bare body.
        var top = BODY_HEIGHT
        var bottom = 0.0
        val points = ArrayList<Pair<Double, Double>>()
        for (cosmetic in worn) {
            val scale = cosmetic.scale / PIXELS_PER_BLOCK
            // Animated cosmetics count with a reduced horizontal reach.
            val reach = if (cosmetic.animation != null) ANIMATED_SWEEP else 1.0
            for (bone in cosmetic.model.geometry.bones.values) for (cube in bone.cubes) {
                // Records all four horizontal corners of each cube so span can project them at any
                // turn angle.
                for (x in listOf(cube.origin.x, cube.origin.x + cube.size.x)) for (z in listOf(cube.origin.z, cube.origin.z + cube.size.z)) {
                    points.add((x * scale * reach) to (z * scale * reach))
                }
                top = max(top, (cube.origin.y + cube.size.y) * scale)
                bottom = min(bottom, cube.origin.y * scale)
            }
        }
        extent = Extent(points, top, bottom)
    }

    private class Extent(val points: List<Pair<Double, Double>>, val top: Double, val bottom: Double) {
        fun span(turnDegrees: Float): Double {
            val radians = Math.toRadians(turnDegrees.toDouble())
            // Projects each corner onto the turned horizontal axis. The widest reach doubled gives
            // the full width, since points are measured from the body centre.
            val across = points.maxOfOrNull { abs(it.first * cos(radians) + it.second * sin(radians)) } ?: 0.0
            // Never narrower than the body itself, including when no cosmetics are worn.
            return max(BODY_SPAN, across * 2.0)
        }
    }

    /**
     * distance is the eased camera distance from aim along the view direction.
     */
    class Pose(val aim: Vec3, val yaw: Double, val pitch: Double, val distance: Double)
}
