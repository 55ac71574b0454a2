package org.melmevik.polyplus.client.gui.pausescreen

import kotlin.jvm.JvmStatic
import kotlin.math.sin
import net.minecraft.unmapped.C_42232651
import net.minecraft.unmapped.C_74425583
import net.minecraft.unmapped.C_82280655
import org.melmevik.polyplus.client.lobby.LobbyEase

/**
 * Poses the local player on the pause screen: head, pitch and body ease towards the pointer,
 * blended over the real angles by the stage's avatar weight.
 */
object PauseAvatar {

    private const val HEAD_RATE = 7.0 // easing rate for head and pitch
    private const val BODY_RATE = 3.0
    private const val HEAD_YAW_REACH = 34.0 // yaw per unit of pointer offset
    private const val HEAD_PITCH_REACH = 18.0
    private const val HEAD_PITCH_REST = -2.0 // pitch with the pointer at the origin
    private const val STANCE = 22.0f // body turned this far from facing
    private const val HEAD_BODY_LIMIT = 48.0f // max head turn relative to the body
    private const val HEAD_LEAD = 40.0f // max distance the head target runs ahead of the head
    private const val BODY_LEAD = 60.0f // max distance the body target runs ahead of the body
    private const val SCREEN_X = -0.3 // pointer origin
    private const val SCREEN_Y = 0.25
    private const val BREATH_RATE = 1.5f // rad/s, an idle breath
    private const val BREATH_PIXELS = 0.22f // in model pixels

    // Packed-light bit layout.
    private const val KEY_LIGHT = 13 // light level the avatar is brought up to
    private const val FULL_SKY = 15
    private const val BLOCK_SHIFT = 4
    private const val SKY_SHIFT = 20
    private const val LEVEL_MASK = 15

    private val head = LobbyEase(0.0) // degrees
    private val pitch = LobbyEase(0.0)
    private val body = LobbyEase(0.0) // degrees, absolute

    private var clock = 0f // rendered seconds
    private var weight = 0f
    private var ageBase = 0f
    private var marked: Any? = null

    /**
     * Kotlin's % keeps the dividend's sign, so the result is first in (-360, 360) and then brought
     * into [-180, 180): 190 becomes -170 and -190 becomes 170.
     */
    private fun wrap(degrees: Float): Float {
        var value = degrees % 360f
        if (value >= 180f) value -= 360f
        if (value < -180f) value += 360f
        return value
    }

    /**
     * Goes the short way round: from 170 to -170 at 0.5 gives 180, not 0.
     */
    private fun blend(from: Float, to: Float, amount: Float): Float =
        from + wrap(to - from) * amount

    private fun isLocal(entity: C_42232651?): Boolean =
        weight > 0f && entity != null && entity === PausePlatform.player()

    @JvmStatic
    fun hidesName(entity: Any?): Boolean = isLocal(entity as? C_42232651)

    /** Starts following the real body, posed exactly where it stands. */
    internal fun begin(entity: C_74425583) {
        // Only a fresh start snaps; calling this again while posed keeps the eased angles, so the
        // pose does not jump.
        if (weight <= 0f) {
            head.snap(PausePlatform.headYaw(entity).toDouble())
            pitch.snap(PausePlatform.pitch(entity, 1f).toDouble())
            body.snap(PausePlatform.bodyYaw(entity).toDouble())
            clock = 0f
            // A negative base makes the next age() call re-anchor on the real age.
            ageBase = -1f
        }
    }

    /** Stops posing and clears the marked entity. */
    internal fun end() {
        weight = 0f
        marked = null
    }

    /** Advances the clock and eases head, pitch and body towards the pointer. */
    internal fun step(entity: C_74425583, dt: Float) {
        clock += dt
        weight = PauseStage.avatarWeight
        val bodyWorld = PausePlatform.yaw(entity, 1f) + PauseStage.arc
        val bodyGoal = bodyWorld - STANCE

        val dx = PauseStage.pointerX - SCREEN_X
        val dy = PauseStage.pointerY - SCREEN_Y
        // Example: pointerX 0.7 gives dx 1.0, so the gaze sits 34 degrees below bodyWorld.
        val gazeWorld = bodyWorld - (dx * HEAD_YAW_REACH).toFloat()
        val pitchGoal = HEAD_PITCH_REST - dy * HEAD_PITCH_REACH

        val currentHead = head.value.toFloat()
        val currentBody = body.value.toFloat()
        // The target is the current head plus at most HEAD_LEAD along the shortest turn, so a gaze
        // across ±180 never sends the ease the long way round. The eased value itself is never
        // wrapped.
        head.step((currentHead + wrap(gazeWorld - currentHead).coerceIn(-HEAD_LEAD, HEAD_LEAD)).toDouble(), HEAD_RATE, dt)
        // Pitch does not wrap, so it is clamped directly to ±HEAD_PITCH_REACH degrees.
        pitch.step(pitchGoal.coerceIn(-HEAD_PITCH_REACH, HEAD_PITCH_REACH), HEAD_RATE, dt)
        body.step((currentBody + wrap(bodyGoal - currentBody).coerceIn(-BODY_LEAD, BODY_LEAD)).toDouble(), BODY_RATE, dt)
    }

    private fun bodyNow(real: Float): Float = blend(real, body.value.toFloat(), weight)

    private fun headNow(real: Float, bodyYaw: Float): Float {
        val world = blend(real, head.value.toFloat(), weight)
        // Keep the head within the bending limit of the body.
        return bodyYaw + wrap(world - bodyYaw).coerceIn(-HEAD_BODY_LIMIT, HEAD_BODY_LIMIT)
    }

    /**
     * Linear rather than blend(), since pitch does not wrap.
     */
    private fun pitchNow(real: Float): Float = real + (pitch.value.toFloat() - real) * weight

    private fun age(real: Float): Float {
        if (ageBase < 0f) {
            // Anchored so this call returns real unchanged. Example: real 100 at clock 0.5 gives
            // base 90; at clock 1.0 age reads 110.
            ageBase = real - clock * 20f // vanilla's age counts ticks
        }
        return ageBase + clock * 20f
    }

    /**
     * Lights the local avatar: block light is raised towards the key light by however much the
     * local daylight falls short of it, scaled by the weight; sky light is kept.
     */
    @JvmStatic
    fun light(entity: C_42232651?, packed: Int): Int {
        if (!isLocal(entity)) {
            return packed
        }

        val living = entity as? C_74425583 ?: return packed
        // Block light is in bits 4-7 and sky light in bits 20-23; the returned value carries only
        // these two fields.
        val blockLight = packed shr BLOCK_SHIFT and LEVEL_MASK
        val skyLight = packed shr SKY_SHIFT and LEVEL_MASK

        // Daylight at this spot after the sky's darkening.
        val moonLevel = (skyLight - PausePlatform.skyDarkness(living)).coerceIn(0, FULL_SKY)
        // Example: block 2, sky 15, darkness 11 gives moonLevel 4. At weight 1 the target is 9; at
        // weight 0.5 it is 4 + 1 = 5. It never drops below the real block light.
        val target = maxOf(
            blockLight,
            KEY_LIGHT.minus(moonLevel).coerceAtLeast(0)
                .times(weight).toInt()
                .plus((blockLight * (1f - weight)).toInt()),
        )
        return (target shl BLOCK_SHIFT) or (skyLight shl SKY_SHIFT)
    }

    /**
     * Breathes the body: two model parts rise a fraction of a pixel together on a slow sine.
     */
    @JvmStatic
    fun breathe(model: C_82280655, entity: Any?) {
        if (weight <= 0f) return
        if (entity != null && entity !== marked && !isLocal(entity as? C_42232651)) return

        // Ranges from 0 to BREATH_PIXELS times weight.
        val up = (0.5f + 0.5f * sin(clock * BREATH_RATE)) * BREATH_PIXELS * weight
        arrayOf(model.f_82157217, model.f_30250628).forEach { it.f_84162593 -= up }
    }

    // --- Legacy: the posed angles are swapped into the entity's own fields around its render ---

    /** Swaps in the posed angles around one body's render, field by field, and returns what was
     *  there. Null when the entity is not the local player being posed. */
    @JvmStatic
    fun beginLegacy(entity: C_74425583): FloatArray? {
        if (!isLocal(entity)) return null

        // The order here must match the indices read back in endLegacy.
        val kept = floatArrayOf(
            entity.f_21972499, entity.f_14416847, entity.f_50412996,
            entity.f_28781883, entity.f_03549461, entity.f_45219594,
        )
        val bodyYaw = bodyNow(entity.f_21972499)
        val headYaw = headNow(entity.f_50412996, bodyYaw)
        val gazePitch = pitchNow(entity.f_03549461)
        // Both fields of each pair get the same posed value.
        entity.f_21972499 = bodyYaw
        entity.f_14416847 = bodyYaw
        entity.f_50412996 = headYaw
        entity.f_28781883 = headYaw
        entity.f_03549461 = gazePitch
        entity.f_45219594 = gazePitch
        return kept
    }

    @JvmStatic
    fun endLegacy(entity: C_74425583, kept: FloatArray) {
        entity.f_21972499 = kept[0]
        entity.f_14416847 = kept[1]
        entity.f_50412996 = kept[2]
        entity.f_28781883 = kept[3]
        entity.f_03549461 = kept[4]
        entity.f_45219594 = kept[5]
    }

    @JvmStatic
    fun legacyAge(entity: C_74425583, real: Float): Float =
        if (isLocal(entity)) age(real) else real

    /** Fades a value down to nothing as the avatar's weight rises. */
    @JvmStatic
    fun legacyFade(entity: C_74425583, real: Float): Float =
        if (isLocal(entity)) real * (1f - weight) else real
}
