package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.client.model.player.PlayerModel
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import org.melmevik.polyplus.client.lobby.LobbyEase
import kotlin.jvm.JvmStatic
import kotlin.math.sin

/**
 * Poses the local player as the pause-screen figure, turning its head and body toward the cursor.
 *
 *  * [begin] / [step] drive the eased head, pitch and body solves;
 *  * [light] lifts the figure's block light as the world's sky light falls away;
 *  * [breathe] lifts the head, body and arms on a soft sine;
 *  * [apply] rewrites the [AvatarRenderState] so heading, head turn and pitch come from the eased solves, and the
 *    walk and swing animations fade out as the stage takes over.
 *
 * Inert while the stage weight is zero, and skipped for everyone but the local player.
 */
internal object PauseAvatar {

    /** How fast the head and pitch solves gather, per second. */
    private const val HEAD_RATE = 7.0

    /** How fast the body solve gathers, per second; slower than the head. */
    private const val BODY_RATE = 3.0

    /** How far the head looks toward the cursor, in degrees per unit of cursor offset. */
    private const val HEAD_YAW_REACH = 34.0
    /**
     * How far the head pitches per unit of vertical cursor offset, in degrees; also the pitch
     * target's limit either way.
     */
    private const val HEAD_PITCH_REACH = 18.0

    /** The resting pitch (degrees), tipping the head slightly. */
    private const val HEAD_PITCH_REST = -2.0

    /** How far the body stands turned off the facing heading, in degrees. */
    private const val STANCE = 22f

    /** The ease-damped head yaw, degrees. */
    private val head = LobbyEase()

    /**
     * The ease-damped head pitch, degrees.
     */
    private val pitch = LobbyEase()

    /** The body's solved yaw: the slow base the head turns over. */
    private val body = LobbyEase()

    /** Seconds since the figure was taken over, the clock the breath and age run on. */
    private var clock: Float = 0f

    /** How strongly the pose is applied, read from the stage on every [step] and cleared by [end]. */
    private var weight: Float = 0f

    /**
     * The animation age the model had when first seen; counting up from it with [clock] (see [age]). Negative until
     * the first render after [begin].
     */
    private var ageBase: Float = 0f

    /** Snap the solves to the player's current pose, unless the pose is already being applied. */
    internal fun begin(entity: LivingEntity) {
        // Calling again while the pose is applied leaves the solves where they are, so the figure
        // does not jump.
        if (weight <= 0f) {
            head.snap(PausePlatform.headYaw(entity))
            pitch.snap(PausePlatform.pitch(entity, 1f))
            // Start the body where it already is, so taking over never twists anything.
            body.snap(PausePlatform.bodyYaw(entity))
            clock = 0f
            // Re-anchors the animation age on the next [apply].
            ageBase = -1f
        }
    }

    /** Release the figure so the real player is drawn as usual again. */
    internal fun end() {
        weight = 0f
        // Clearing the mark stops [breathe] from matching a stale state.
        marked = null
    }

    /**
     * Advance the clock and solve the body yaw, the head yaw (which may lead the body) and the cursor-following pitch.
     */
    internal fun step(entity: LivingEntity, dt: Float) {
        clock += dt
        // The render hooks below use the weight read on the latest step.
        weight = PauseStage.avatarWeight
        // Counter-rotate by the camera's arc; the body stands a fixed angle off that heading.
        val facing = PausePlatform.yaw(entity, 1f) + PauseStage.arc
        val stance = facing - STANCE
        // The cursor's offset from the figure's place on screen.
        val cursorX = PauseStage.pointerX - SCREEN_X
        val cursorY = PauseStage.pointerY - SCREEN_Y
        // With the pointer at x 0.5 the offset is 0.8, turning the gaze 27.2° off facing.
        val gaze = facing - (cursorX * HEAD_YAW_REACH).toFloat()
        val look = HEAD_PITCH_REST - cursorY * HEAD_PITCH_REACH
        val headCurrent = head.value.toFloat()
        val bodyCurrent = body.value.toFloat()
        // Each target is wrapped so it turns the short way and clamped to how far it may move in one solve.
        head.step((headCurrent + wrap(gaze - headCurrent).coerceIn(-HEAD_LEAD, HEAD_LEAD)).toDouble(), HEAD_RATE, dt)
        pitch.step(look.coerceIn(-HEAD_PITCH_REACH, HEAD_PITCH_REACH), HEAD_RATE, dt)
        body.step((bodyCurrent + wrap(stance - bodyCurrent).coerceIn(-BODY_LEAD, BODY_LEAD)).toDouble(), BODY_RATE, dt)
    }

    /** The body turn drawn this frame: the real one blended toward the solved body by [weight]. */
    private fun bodyNow(real: Float): Float = blend(real, body.value.toFloat(), weight)

    /**
     * The head turn drawn this frame: the real one blended toward the solved head by [weight], then kept within
     * [HEAD_BODY_LIMIT] of [bodyYaw].
     */
    private fun headNow(real: Float, bodyYaw: Float): Float {
        val turned = blend(real, head.value.toFloat(), weight)
        // The head never ends up more than [HEAD_BODY_LIMIT] off the body, whatever the blend
        // gives.
        return bodyYaw + wrap(turned - bodyYaw).coerceIn(-HEAD_BODY_LIMIT, HEAD_BODY_LIMIT)
    }

    /**
     * Pitch is blended straight, not the short way round.
     */
    private fun pitchNow(real: Float): Float = real + (pitch.value.toFloat() - real) * weight

    /**
     * Advance the model's animation age by time passed on screen rather than by its own ticks: anchored on first
     * sight and counted up with [clock].
     */
    private fun age(real: Float): Float {
        // A negative base means not yet anchored, so the first call returns the real age
        // unchanged. With real 1000 and clock 0.5 the base becomes 990; at clock 1.0 the age reads
        // 1010.
        if (ageBase < 0f) ageBase = real - clock * TICKS_PER_SECOND
        return ageBase + clock * TICKS_PER_SECOND
    }

    /**
     * Unpack a packed light value (block level at [BLOCK_SHIFT], sky level at [SKY_SHIFT]) and raise the block level
     * toward a floor that grows as the sky darkens, eased in by [weight].
     */
    @JvmStatic
    fun light(entity: Entity?, packed: Int): Int {
        if (!isLocal(entity)) return packed
        val living = entity as? LivingEntity ?: return packed
        val blockLight = packed shr BLOCK_SHIFT and LEVEL_MASK
        val skyLight = packed shr SKY_SHIFT and LEVEL_MASK
        val daylight = (skyLight - PausePlatform.skyDarkness(living)).coerceIn(0, FULL_SKY)
        // With weight 1 and daylight 4 the floor is 13 - 4 = 9. With weight 0.5 and block light 2
        // it is 4 + 1 = 5. The real block level is never lowered.
        val wanted = maxOf(
            blockLight,
            ((KEY_LIGHT - daylight).coerceAtLeast(0) * weight).toInt() + (blockLight * (1f - weight)).toInt()
        )
        // Only the two levels are repacked; any other bits of the packed value are not carried
        // over.
        return (wanted shl BLOCK_SHIFT) or (skyLight shl SKY_SHIFT)
    }

    /**
     * Lift the head, body and arms a fraction of a pixel on a soft sine, scaled by [weight].
     */
    @JvmStatic
    fun breathe(model: PlayerModel, entity: Any?) {
        // Since && binds tighter than ||, this returns only when the weight is zero, or when a
        // non-null argument is neither the state [apply] marked nor the local player; a null
        // argument still breathes.
        if (weight <= 0f || (entity != null && entity !== marked) && !isLocal(entity as? Entity)) return
        // The rise runs from 0 to [BREATH_PIXELS] at full weight; subtracting it raises each part.
        val rise = (sin(clock * BREATH_RATE) * 0.5f + 0.5f) * BREATH_PIXELS * weight
        model.head.y -= rise
        model.body.y -= rise
        model.rightArm.y -= rise
        model.leftArm.y -= rise
    }

    /** The render state [apply] last wrote into, so the breath can tell it from another player's. */
    private var marked: Any? = null

    /**
     * Rewrite the render state: turn the body to its solved heading with the head over it, pitch the head, run the
     * animation age on screen time, and fade the walk and swing animations out by [weight].
     */
    @JvmStatic
    fun apply(entity: Any?, state: AvatarRenderState) {
        if (entity !is LivingEntity || !isLocal(entity)) return
        marked = state
        val bodyYaw = bodyNow(state.bodyRot)
        // yRot is the head turn relative to the body, so resolve the real head heading first.
        val realHead = state.bodyRot + state.yRot
        state.yRot = wrap(headNow(realHead, bodyYaw) - bodyYaw)
        state.bodyRot = bodyYaw
        state.xRot = pitchNow(state.xRot)
        state.ageInTicks = age(state.ageInTicks)
        // At full weight the walk and swing stop entirely.
        state.walkAnimationSpeed *= 1f - weight
        state.swingAnimation *= 1f - weight
    }

    /** Wrap an angle into [-180°, 180°), so turning the short way round the circle is never mistaken for turning far. */
    private fun wrap(degrees: Float): Float {
        // Kotlin's % keeps the dividend's sign, so 540 gives 180 and -540 gives -180, and both
        // checks below are needed to finish the wrap.
        var angle = degrees % 360f
        if (angle >= 180f) angle -= 360f
        if (angle < -180f) angle += 360f
        return angle
    }

    /** Move [amount] of the short way from [from] toward [to], in degrees. */
    private fun blend(from: Float, to: Float, amount: Float): Float = from + wrap(to - from) * amount

    /**
     * False whenever the weight is zero, which keeps every hook inert.
     */
    private fun isLocal(entity: Entity?): Boolean =
        weight > 0f && entity != null && entity === PausePlatform.player()

    // How far the head may turn off the body when drawn, and how far the head and body targets may move per solve.
    private const val HEAD_BODY_LIMIT = 48f
    private const val HEAD_LEAD = 40f
    private const val BODY_LEAD = 60f

    /** Where the figure sits on screen, in the pointer's units. */
    private const val SCREEN_X = -0.3
    private const val SCREEN_Y = 0.25

    /** Bit offsets of the block and sky levels in a packed light value. */
    private const val BLOCK_SHIFT = 4
    private const val SKY_SHIFT = 20

    /** One light level (0..15). */
    private const val LEVEL_MASK = 15

    /** The highest sky light level. */
    private const val FULL_SKY = 15

    /** The block light the figure is lifted toward when the sky is fully dark. */
    private const val KEY_LIGHT = 13

    /** The breath's angular rate (radians per second) and height (pixels). */
    private const val BREATH_RATE = 1.5f
    private const val BREATH_PIXELS = 0.22f

    /** Vanilla's age runs at 20 ticks a second. */
    private const val TICKS_PER_SECOND = 20f
}
