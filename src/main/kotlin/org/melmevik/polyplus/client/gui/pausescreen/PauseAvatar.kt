/*
 * Poses the local player's avatar for the pause screen: head yaw, pitch and body yaw are eased
 * toward a pointer-driven target, and the avatar gets a breathing bob, a raised block light and no
 * name tag. begin seeds the eases from the entity only while the weight is zero, and step then
 * advances the clock and eases each frame from PauseStage's weight, arc and pointer. The static
 * hooks blend those values into the live render state by that weight, so a weight of zero leaves
 * everything untouched. end zeroes the weight, and apply records the state object it edited so
 * breathe can recognise it.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import org.melmevik.polyplus.client.lobby.LobbyEase
import kotlin.jvm.JvmStatic
import kotlin.math.sin

internal object PauseAvatar {

    private const val HEAD_RATE = 7.0

    private const val BODY_RATE = 3.0

    private const val HEAD_YAW_REACH = 34.0

    private const val HEAD_PITCH_REACH = 18.0

    private const val HEAD_PITCH_REST = -2.0

    private const val STANCE = 22f

    /**
     * Widest angle the staged head may turn away from the staged body, applied in headNow.
     */
    private const val HEAD_BODY_LIMIT = 48f
    /**
     * Largest yaw step the head target may sit ahead of the current head value in one step.
     */
    private const val HEAD_LEAD = 40f

    private const val BODY_LEAD = 60f

    private const val SCREEN_X = -0.30

    private const val SCREEN_Y = 0.25

    private const val BREATH_RATE = 1.5f

    private const val BREATH_PIXELS = 0.22f

    private const val TICKS_PER_SECOND = 20f

    private const val KEY_LIGHT = 13

    private const val FULL_SKY = 15

    private const val BLOCK_SHIFT = 4

    private const val SKY_SHIFT = 20

    private const val LEVEL_MASK = 15

    private val head = LobbyEase()

    private val pitch = LobbyEase()

    private val body = LobbyEase()

    private var clock = 0f

    private var weight = 0f

    private var ageBase = 0f

    private var marked: Any? = null

    /**
     * Maps any angle into [-180, 180); for example 350 becomes -10, and -190 stays -190 after the
     * remainder and then becomes 170.
     */
    private fun wrap(degrees: Float): Float {
        var d = degrees % 360f
        if (d >= 180f) d -= 360f
        if (d < -180f) d += 360f
        return d
    }

    /**
     * Interpolates along the shorter arc; from 170 to -170 the difference wraps to 20, so an
     * amount of 0.5 gives 180.
     */
    private fun blend(from: Float, to: Float, amount: Float): Float =
        from + wrap(to - from) * amount

    private fun isLocal(entity: Entity?): Boolean =
        weight > 0f && entity != null && entity === PausePlatform.player()

    internal fun begin(entity: LivingEntity) {
        // Seeding only when the weight is zero keeps a re-begin during a fade-out from snapping
        // the pose; ageBase -1 makes age re-anchor on the next apply.
        if (weight <= 0f) {
            head.snap(PausePlatform.headYaw(entity).toDouble())
            pitch.snap(PausePlatform.pitch(entity, 1f).toDouble())
            body.snap(PausePlatform.bodyYaw(entity).toDouble())
            clock = 0f
            ageBase = -1f
        }
    }

    internal fun end() {
        weight = 0f
        marked = null
    }

    internal fun step(entity: LivingEntity, dt: Float) {
        clock += dt
        weight = PauseStage.avatarWeight

        val facing = PausePlatform.yaw(entity, 1f) + PauseStage.arc
        val stance = facing - STANCE
        // Pointer position relative to the avatar's screen anchor, so a pointer over the avatar
        // gives zero offset and a straight gaze.
        val cursorX = PauseStage.pointerX - SCREEN_X
        val cursorY = PauseStage.pointerY - SCREEN_Y
        // With cursorX 0.5 the gaze is 17 degrees off facing, and with cursorY 0 the look is the
        // -2 degree rest pitch.
        val gaze = facing - (cursorX * HEAD_YAW_REACH).toFloat()
        val look = HEAD_PITCH_REST - cursorY * HEAD_PITCH_REACH

        val headNow = head.value.toFloat()
        val bodyNow = body.value.toFloat()
        // The target is clamped to 40 degrees past the current head, so a 120 degree swing is
        // chased in stages rather than in one jump.
        head.step((headNow + wrap(gaze - headNow).coerceIn(-HEAD_LEAD, HEAD_LEAD)).toDouble(), HEAD_RATE, dt.toDouble())
        pitch.step(look.coerceIn(-HEAD_PITCH_REACH, HEAD_PITCH_REACH), HEAD_RATE, dt.toDouble())
        body.step((bodyNow + wrap(stance - bodyNow).coerceIn(-BODY_LEAD, BODY_LEAD)).toDouble(), BODY_RATE, dt.toDouble())
    }

    private fun bodyNow(real: Float): Float =
        blend(real, body.value.toFloat(), weight)

    private fun headNow(real: Float, bodyYaw: Float): Float {
        val turned = blend(real, head.value.toFloat(), weight)
        return bodyYaw + wrap(turned - bodyYaw).coerceIn(-HEAD_BODY_LIMIT, HEAD_BODY_LIMIT)
    }

    private fun pitchNow(real: Float): Float = real + (pitch.value.toFloat() - real) * weight

    /**
     * Anchors on first use so the returned age equals the real age at that moment, then advances
     * 20 ticks per clock second even while game ticks are frozen.
     */
    private fun age(real: Float): Float {
        if (ageBase < 0f) ageBase = real - clock * TICKS_PER_SECOND
        return ageBase + clock * TICKS_PER_SECOND
    }

    @JvmStatic
    fun hidesName(entity: Any?): Boolean = isLocal(entity as? Entity)

    // Re-packs the light value so the staged avatar stays lit even when the sky is dark.
    @JvmStatic
    fun light(entity: Entity?, packed: Int): Int {
        if (!isLocal(entity)) return packed
        val living = entity as? LivingEntity ?: return packed
        // Block light sits in bits 4 to 7 and sky light in bits 20 to 23; any other bits of packed
        // are not carried into the result.
        val block = (packed shr BLOCK_SHIFT) and LEVEL_MASK
        val sky = (packed shr SKY_SHIFT) and LEVEL_MASK
        val daylight = (sky - PausePlatform.skyDarkness(living)).coerceIn(0, FULL_SKY)
        // With weight 1, block 2, sky 15 and darkness 11, daylight is 4, so the wanted level is 13
        // - 4 = 9, which beats the block light of 2.
        val wanted = maxOf(block, ((KEY_LIGHT - daylight).coerceAtLeast(0) * weight).toInt() + (block * (1f - weight)).toInt())
        return (wanted shl BLOCK_SHIFT) or (sky shl SKY_SHIFT)
    }

    @JvmStatic
    fun breathe(model: PlayerModel, entity: Any?) {
        if (weight <= 0f) return
        // A null entity passes; otherwise the hook runs only for the state recorded by apply or
        // for the local player.
        if (entity != null && entity !== marked && !isLocal(entity as? Entity)) return
        // Rise swings between 0 and 0.22 times the weight, with a period of about 4.2 seconds of
        // clock.
        val rise = (sin(clock * BREATH_RATE) * 0.5f + 0.5f) * BREATH_PIXELS * weight
        model.head.y -= rise
        model.body.y -= rise
        model.rightArm.y -= rise
        model.leftArm.y -= rise
    }

    @JvmStatic
    fun apply(entity: Any?, state: AvatarRenderState) {
        if (entity !is LivingEntity || !isLocal(entity)) return
        marked = state
        val bodyYaw = bodyNow(state.bodyRot)
        // The render state keeps head yaw relative to the body, so it is made absolute here and
        // made relative again against the staged body on the next line.
        val realHead = state.bodyRot + state.yRot
        state.yRot = wrap(headNow(realHead, bodyYaw) - bodyYaw)
        state.bodyRot = bodyYaw
        state.xRot = pitchNow(state.xRot)
        state.ageInTicks = age(state.ageInTicks)
        state.nameTag = null
        state.scoreText = null
        // At full weight the walk and swing animations are scaled to zero, freezing the limbs in
        // place.
        state.walkAnimationSpeed *= 1f - weight
        state.swingAnimation *= 1f - weight
    }
}
