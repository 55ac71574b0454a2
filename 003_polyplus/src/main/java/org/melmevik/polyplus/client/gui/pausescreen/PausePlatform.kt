package org.melmevik.polyplus.client.gui.pausescreen

import net.minecraft.class_1309
import net.minecraft.class_1657
import net.minecraft.class_239
import net.minecraft.class_243
import net.minecraft.class_310
import net.minecraft.class_3959
import net.minecraft.class_5498
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

/**
 * Game state the pause screen reads and changes.
 */
object PausePlatform {
    /**
     * These are compared against cameraMode's ordinal, so they must match the order of the game's
     * perspective entries.
     */
    private const val FIRST_PERSON = 0
    private const val THIRD_PERSON = 1

    fun player(): class_1309? = class_310.method_1551().takeIf { it.field_1687 != null }?.field_1724

    /**
     * Interpolates between last and current tick position. For example, previous x 10, current x
     * 12 and partial 0.5 give 11.
     */
    fun feet(entity: class_1309, partial: Float): PauseVec = PauseVec(
        entity.field_6014 + (entity.method_23317() - entity.field_6014) * partial,
        entity.field_6036 + (entity.method_23318() - entity.field_6036) * partial,
        entity.field_5969 + (entity.method_23321() - entity.field_5969) * partial,
    )

    /** Eye height measured from the entity's own origin. */
    fun eyeHeight(entity: class_1309): Double = entity.method_5751().toDouble()

    fun height(entity: class_1309): Double = entity.method_17682().toDouble()

    fun yaw(entity: class_1309, partial: Float): Float = entity.method_5705(partial)

    fun pitch(entity: class_1309, partial: Float): Float = entity.method_5695(partial)

    fun bodyYaw(entity: class_1309): Float = entity.field_6283

    fun headYaw(entity: class_1309): Float = entity.field_6241

    /**
     * Distance from [from] towards [to] before a block is hit, or the full length if nothing is.
     */
    private fun clip(entity: class_1309, from: PauseVec, to: PauseVec): Double {
        val segment = to.sub(from).length()
        val start = class_243(from.x, from.y, from.z)
        val hit = entity.method_73183().method_17742(class_3959(
            start,
            class_243(to.x, to.y, to.z),
            class_3959.class_3960.field_23142,
            class_3959.class_242.field_1348,
            entity,
        ))
        // A miss returns the full segment length. A hit returns the distance from the start to the
        // hit point.
        return if (hit.method_17783() == class_239.class_240.field_1333) segment else start.method_1022(hit.method_17784())
    }

    /** Shortest clear distance along [from]->[to], tested at the eight corners of a small box around the segment. */
    fun clearance(entity: class_1309, from: PauseVec, to: PauseVec): Double {
        // Starting at the full length means the result never exceeds it.
        var shortest = to.sub(from).length()
        for (corner in 0 until 8) {
            // Bits 0, 1 and 2 of the corner pick the sign of x, y and z. Corner 5 (binary 101)
            // gives (+0.1, -0.1, +0.1).
            val half = PauseVec(
                ((corner and 1) * 2 - 1) * 0.1,
                ((corner shr 1 and 1) * 2 - 1) * 0.1,
                ((corner shr 2 and 1) * 2 - 1) * 0.1,
            )
            // Both ends get the same offset, so each probe runs parallel to the original segment.
            shortest = minOf(shortest, clip(entity, from.add(half), to.add(half)))
        }
        return shortest
    }

    /** Whether the entity is in a plain state that can be staged on the pause screen. */
    fun canStage(entity: class_1309): Boolean {
        // Entities that aren't players never count as spectating.
        val spectating = (entity as? class_1657)?.method_7325() ?: false
        return !spectating && !entity.method_5765() && !entity.method_6113() && !entity.method_29504() &&
            !entity.method_6128() && !entity.method_5681() && !entity.method_5869() && !entity.method_5771()
    }

    /** The camera perspective, as the ordinal of the game's option. */
    var cameraMode: Int
        get() = class_310.method_1551().field_1690.method_31044().ordinal
        set(value) {
            // The value indexes the option's entries directly, so an out-of-range number throws.
            class_310.method_1551().field_1690.method_31043(class_5498.entries[value])
        }

    fun firstPerson(mode: Int): Boolean = mode == FIRST_PERSON

    fun thirdPerson(mode: Int): Boolean = mode == THIRD_PERSON

    /** Switches to third person so the player's body is visible. */
    fun showBody() {
        cameraMode = THIRD_PERSON
    }

    /** The vanilla hide-HUD option. */
    var hudHidden: Boolean
        get() = class_310.method_1551().field_1690.field_1842
        set(value) {
            class_310.method_1551().field_1690.field_1842 = value
        }

    /** Zero with view bobbing off, otherwise the distortion effect scale. */
    fun motionScale(): Float {
        val options = class_310.method_1551().field_1690
        return if (options.method_42448().method_41753()) options.method_42453().method_41753().toFloat() else 0f
    }

    /** The player's FOV setting. */
    fun userFov(): Float = class_310.method_1551().field_1690.method_41808().method_41753().toFloat()

    /** Width over height of the framebuffer. */
    fun aspect(): Float {
        val window = class_310.method_1551().method_22683()
        // Height is floored at 1 to avoid dividing by zero. For example, 1920 by 1080 gives about
        // 1.78.
        return window.method_4489().toFloat() / window.method_4506().coerceAtLeast(1)
    }

    /** Whether the game is paused. */
    fun gamePaused(): Boolean = class_310.method_1551().method_1493()

    /**
     * Whether pausing stops the world: singleplayer with no LAN and no P2P session.
     */
    fun pausesWorld(): Boolean = SocialHosting.singleplayer && !SocialHosting.lanOpen && P2PSessionManager.currentSessionId == null

    /** The world's ambient darkness. */
    fun skyDarkness(entity: class_1309): Int = entity.method_73183().method_8594()
}
