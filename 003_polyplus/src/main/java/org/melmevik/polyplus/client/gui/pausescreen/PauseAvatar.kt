package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.class_10055
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_591
import org.melmevik.polyplus.client.lobby.LobbyEase
import kotlin.math.sin

/**
 * Poses the local player's model on the pause screen.
 *  Eases the head, pitch and body toward the stage's targets and blends them
 *  into the render state by the stage's avatar weight.
 */
object PauseAvatar {

    /**
     * How quickly the head and body catch up with their targets.
     */
    private const val HEAD_RATE = 7.0
    private const val BODY_RATE = 3.0

    /**
     * The look targets, clamped so the head never cranes round unnatural.
     */
    private const val HEAD_YAW_REACH = 34.0
    private const val HEAD_PITCH_REACH = 18.0
    private const val HEAD_PITCH_REST = -2.0

    /**
     * How far the body turns away from the facing.
     */
    private const val STANCE = 22f

    /** The most the head may turn away from its body. */
    private const val HEAD_BODY_LIMIT = 48f

    /**
     * The most each catches up in a single step.
     */
    private const val HEAD_LEAD = 40f
    private const val BODY_LEAD = 60f

    /** Where the figure sits on screen, the point the cursor look is measured from. */
    private const val SCREEN_X = -0.30
    private const val SCREEN_Y = 0.25

    private const val BREATH_RATE = 1.5f

    private const val BREATH_PIXELS = 0.22f

    /** Minecraft ticks a second, the unit the entity's age is counted in. */
    private const val TICKS_PER_SECOND = 20f

    /**
     * The lightmap levels the figure is lit at.
     */
    private const val KEY_LIGHT = 13
    private const val FULL_SKY = 15
    private const val BLOCK_SHIFT = 4
    private const val SKY_SHIFT = 20
    private const val LEVEL_MASK = 0xF

    private val head = LobbyEase()
    private val pitch = LobbyEase()
    private val body = LobbyEase()

    /**
     * The screen's own clock: set to zero when the pose is first taken up,
     * then advanced by each step.
     */
    private var clock = 0f

    /** The stage's avatar weight: how strongly the pose is applied. */
    private var weight = 0f

    /** The age value that matches a zero clock, taken once at first use. */
    private var ageBase = 0f

    /** The most recently stamped state, so breathe() can recognize it without re reading any. */
    private var marked: Any? = null

    /** Wrap a degree difference into [-180, 180) so the model turns the short way round. */
    private fun wrap(degrees: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so the remainder can land anywhere in (-360,
        // 360) and needs both corrections below. For example, 190 becomes -170, and -190 becomes
        // 170.
        var angle = degrees % 360f
        if (angle >= 180f) angle -= 360f
        if (angle < -180f) angle += 360f
        return angle
    }

    /** Blend from one angle toward another by share, turning the short way round. */
    private fun blend(from: Float, to: Float, share: Float) =
        from + wrap(to - from) * share

    /**
     * Whether the renderer is the local player while the screen holds the pose stage.
     */
    private fun isLocal(entity: class_1297?) =
        weight > 0f && entity != null && entity === PausePlatform.player()

    /**
     * Reset every ease to the player's own pose, unless the pose is already being carried.
     */
    internal fun begin(entity: class_1309) {
        // While a carry is live, a second begin keeps the eased pose, so it does not jump back to
        // the player's own.
        if (weight > 0f) return
        head.snap(PausePlatform.headYaw(entity).toDouble())
        pitch.snap(PausePlatform.pitch(entity, 1f).toDouble())
        body.snap(PausePlatform.bodyYaw(entity).toDouble())
        clock = 0f
        // A negative base means the base is not yet taken, so age() takes it on its first call.
        ageBase = -1f
    }

    /** Drop the carry entirely; the world's next state is the world's own. */
    internal fun end() {
        weight = 0f
        marked = null
    }

    /**
     * Advance the eases one step toward the presentation's own targets: the
     * owner's facing plus the stage arc, and the cursor look against the figure's screen position.
     */
    internal fun step(entity: class_1309, dt: Float) {
        clock += dt
        // The weight is re-read every step, and isLocal gates on it, so a zero weight switches
        // every render hook off.
        weight = PauseStage.avatarWeight
        val facing = PausePlatform.yaw(entity, 1f) + PauseStage.arc
        val stance = facing - STANCE
        val dx = PauseStage.pointerX - SCREEN_X
        val dy = PauseStage.pointerY - SCREEN_Y
        // The pointer at SCREEN_X turns the head straight to facing, and dx = 0.5 turns it 17
        // degrees away.
        val gaze = facing - (dx * HEAD_YAW_REACH).toFloat()
        val look = HEAD_PITCH_REST - dy * HEAD_PITCH_REACH

        val headNow = head.value.toFloat()
        val bodyNow = body.value.toFloat()
        // The target is kept within HEAD_LEAD of the current head, and wrapped, so the ease never
        // chases a far or long-way-round target.
        head.step(
            headNow + wrap(gaze - headNow).coerceIn(-HEAD_LEAD, HEAD_LEAD),
            HEAD_RATE, dt
        )
        pitch.step(look.coerceIn(-HEAD_PITCH_REACH, HEAD_PITCH_REACH), HEAD_RATE, dt)
        body.step(
            bodyNow + wrap(stance - bodyNow).coerceIn(-BODY_LEAD, BODY_LEAD),
            BODY_RATE, dt
        )
    }

    /**
     * The body yaw for this gesture: the player's own, swung by the arc and eased.
     */
    private fun bodyNow(real: Float): Float = blend(real, body.value.toFloat(), weight)

    /**
     * The head yaw, blended toward the eased head and kept within reach of the body.
     */
    private fun headNow(real: Float, bodyYaw: Float): Float {
        val turned = blend(real, head.value.toFloat(), weight)
        // For example, body 0 and turned 70 give a head of 48, while turned -30 stays -30.
        return bodyYaw + wrap(turned - bodyYaw).coerceIn(-HEAD_BODY_LIMIT, HEAD_BODY_LIMIT)
    }

    private fun pitchNow(real: Float): Float = real + (pitch.value.toFloat() - real) * weight

    /**
     * Keep the entity's age in step with the screen clock, so age-driven animation follows the screen.
     */
    private fun age(real: Float): Float {
        // The base is chosen so the first result equals the real age. After that the age advances
        // 20 per second of clock, whatever the world does.
        if (ageBase < 0f) ageBase = real - clock * TICKS_PER_SECOND
        return ageBase + clock * TICKS_PER_SECOND
    }

    /**
     * Keep the figure readable no matter how dark the world behind the screen is.
     * Raises block light toward a known level by the carry weight, leaving sky light as it is.
     */
    @JvmStatic
    fun light(entity: class_1297?, packed: Int): Int {
        if (!isLocal(entity)) return packed
        val living = entity as? class_1309 ?: return packed
        // The packed lightmap keeps block level in bits 4 to 7 and sky level in bits 20 to 23.
        val block = (packed shr BLOCK_SHIFT) and LEVEL_MASK
        val sky = (packed shr SKY_SHIFT) and LEVEL_MASK
        val effectiveSky = (sky - PausePlatform.skyDarkness(living)).coerceIn(0, FULL_SKY)
        // For block 2, effective sky 0 and weight 0.5, this gives max(2, 6 + 1) = 7. The max means
        // the figure is never darkened.
        val wantedBlock = maxOf(
            block,
            ((KEY_LIGHT - effectiveSky).coerceAtLeast(0) * weight).toInt() + (block * (1f - weight)).toInt()
        )
        // Only block and sky are rebuilt, so any other packed bits are dropped.
        return (wantedBlock shl BLOCK_SHIFT) or (sky shl SKY_SHIFT)
    }

    /**
     * Lift the upper body by a gentle breathing offset.
     */
    @JvmStatic
    fun breathe(model: class_591, entity: Any?) {
        if (weight <= 0f) return
        // A null entity passes, and so does the state stamped by apply, so the offset still
        // reaches this figure.
        if (entity != null && entity !== marked && !isLocal(entity as? class_1297)) return
        // The rise swings from 0 to BREATH_PIXELS × weight, with a period of about 4.2 seconds of
        // clock.
        val rise = (sin(clock * BREATH_RATE) * 0.5f + 0.5f) * BREATH_PIXELS * weight
        model.field_3398.field_3656 -= rise
        model.field_3391.field_3656 -= rise
        model.field_3401.field_3656 -= rise
        model.field_27433.field_3656 -= rise
    }

    /**
     * Pose the figure from the presentation instead of reality.
     */
    @JvmStatic
    fun apply(entity: Any?, state: class_10055) {
        if (entity !is class_1309 || !isLocal(entity)) return
        // Stamping the state lets breathe() match it without an entity.
        marked = state

        // The body faces the screen's turn, blended by the carry weight, and the head is re seated against
        // it from the presentation's gaze.
        val bodyYaw = bodyNow(state.field_53446)
        // The state's head yaw is relative to the body, so the world head is formed first and then
        // re-seated against the new body.
        val headWorld = state.field_53446 + state.field_53447
        val headRelative = headNow(headWorld, bodyYaw)
        state.field_53447 = wrap(headRelative - bodyYaw)
        state.field_53446 = bodyYaw
        state.field_53448 = pitchNow(state.field_53448)
        state.field_53328 = age(state.field_53328)
        // At full weight these scale to zero, and at zero weight they are left as they are.
        state.field_53451 *= 1f - weight
        state.field_63604 *= 1f - weight
    }
}
