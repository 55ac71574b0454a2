/*
 * Wraps the game-client reads and writes the pause screen needs, so callers use PauseVec, plain
 * numbers and booleans instead of the unmapped game types. Position, yaw and pitch are blended
 * between two stored field values by a partial-tick fraction. clearance and legacyZoom shorten a
 * camera distance using eight rays, each offset by ±0.1 on every axis. Camera mode and the
 * HUD-hidden flag are written straight onto f_58088711 and stay set until something writes them
 * back.
 */
package org.melmevik.polyplus.client.gui.pausescreen

import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_40996800
import net.minecraft.unmapped.C_74425583
import net.minecraft.unmapped.C_76792751
import net.minecraft.unmapped.C_89604096
import net.minecraft.unmapped.C_94584382
import org.melmevik.polyplus.client.gui.lobbysocial.SocialHosting
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager

internal object PausePlatform {
    private const val FIRST_PERSON = 0
    private const val THIRD_PERSON = 1
    private const val JITTER = 0.1
    private const val CORNERS = 8

    fun player(): C_74425583? = Minecraft.m_20213497().takeIf { it.f_26407825 != null }?.f_28396371

    /**
     * Each coordinate is a linear blend: with first field 10, second 12 and partial 0.25 the
     * result is 10 + 2 × 0.25 = 10.5. A partial of 0 gives the first field and 1 gives the second.
     */
    fun feet(entity: C_74425583, partial: Float) = PauseVec(
        entity.f_09368719 + (entity.f_78826675 - entity.f_09368719) * partial,
        entity.f_93723721 + (entity.f_31030949 - entity.f_93723721) * partial,
        entity.f_84066837 + (entity.f_97691941 - entity.f_84066837) * partial,
    )

    fun eyeHeight(entity: C_74425583): Double = entity.m_75246573().toDouble()

    fun height(entity: C_74425583): Double = entity.f_80245663.toDouble()

    fun yaw(entity: C_74425583, partial: Float): Float =
        entity.f_74900774 + (entity.f_80130373 - entity.f_74900774) * partial

    fun pitch(entity: C_74425583, partial: Float): Float =
        entity.f_45219594 + (entity.f_03549461 - entity.f_45219594) * partial

    fun bodyYaw(entity: C_74425583): Float = entity.f_21972499

    fun headYaw(entity: C_74425583): Float = entity.f_50412996

    /**
     * Returns the full straight-line length when there is no f_26407825 or when the m_82559274
     * query between the two points gives nothing. Otherwise it returns the m_74339345 measure from
     * the start point to the result's f_94083482.
     */
    private fun clip(entity: C_74425583, from: PauseVec, to: PauseVec): Double {
        val reach = to.sub(from).length().toDouble()
        val start = C_94584382(from.x, from.y, from.z)
        val world = Minecraft.m_20213497().f_26407825 ?: return reach
        val hit = world.m_82559274(start, C_94584382(to.x, to.y, to.z))
        if (hit == null) return reach
        return start.m_74339345(hit.f_94083482)
    }

    // Shortest unobstructed distance over rays offset to the corners of a small box.
    fun clearance(entity: C_74425583, from: PauseVec, to: PauseVec): Double {
        // Starting at the unobstructed length means corner rays can only lower the result.
        var shortest: Double = to.sub(from).length().toDouble()
        repeat(CORNERS) { corner ->
            val offset = PauseVec(
                (((corner shr 0) and 1) * 2 - 1) * JITTER,
                (((corner shr 1) and 1) * 2 - 1) * JITTER,
                (((corner shr 2) and 1) * 2 - 1) * JITTER,
            )
            shortest = min(shortest, clip(entity, from.add(offset), to.add(offset)))
        }
        return shortest
    }

    /**
     * Each ray runs from the jittered eye toward eye minus ray. With no world the distance comes
     * back unchanged, and the result is never larger than it.
     */
    fun legacyZoom(eye: PauseVec, ray: PauseVec, distance: Double): Double {
        val world = Minecraft.m_20213497().f_26407825 ?: return distance
        val origin = C_94584382(eye.x, eye.y, eye.z)
        var zoom = distance
        repeat(CORNERS) { corner ->
            val jx = (((corner shr 0) and 1) * 2 - 1) * JITTER
            val jy = (((corner shr 1) and 1) * 2 - 1) * JITTER
            val jz = (((corner shr 2) and 1) * 2 - 1) * JITTER
            // A null result skips only this corner, like continue, and leaves zoom unchanged.
            val hit = world.m_82559274(
                C_94584382(eye.x + jx, eye.y + jy, eye.z + jz),
                C_94584382(
                    eye.x - ray.x + jx + jz,
                    eye.y - ray.y + jy,
                    eye.z - ray.z + jz,
                )
            ) ?: return@repeat
            // Measured from the unjittered origin rather than the jittered start, so every corner
            // is compared against the same point.
            zoom = min(zoom, hit.f_94083482.m_74339345(origin))
        }
        return zoom
    }

    fun canStage(entity: C_74425583): Boolean {
        // Entities that are not C_40996800 pass the first two checks, because the null-safe calls
        // compare null against true.
        val player = entity as? C_40996800
        return player?.m_13836848() != true
                && player?.m_18110524() != true
                && entity.m_38054694() == false
                && entity.m_09697920() > 0f
                && entity.m_52586232(C_89604096.f_99458234) != true
                && entity.m_16897760() != true
    }

    /**
     * Mode 0 counts as first person and 1 as third person. Any other value satisfies neither
     * firstPerson nor thirdPerson.
     */
    fun getCameraMode(): Int = Minecraft.m_20213497().f_58088711.f_33865429
    fun setCameraMode(value: Int) {
        Minecraft.m_20213497().f_58088711.f_33865429 = value
    }

    fun firstPerson(mode: Int): Boolean = mode == FIRST_PERSON
    fun thirdPerson(mode: Int): Boolean = mode == THIRD_PERSON

    fun showBody() = setCameraMode(THIRD_PERSON)

    fun getHudHidden(): Boolean {
        return Minecraft.m_20213497().f_58088711.f_06955029
    }

    fun setHudHidden(value: Boolean) {
        Minecraft.m_20213497().f_58088711.f_06955029 = value
    }

    fun motionScale(): Float = 1f

    fun userFov(): Float {
        val options: C_76792751 = Minecraft.m_20213497().f_58088711
        return options.f_24379561.toFloat()
    }

    fun aspect(): Float {
        val actual = Minecraft.m_20213497()
        // The divisor is clamped to at least 1, so a zero f_74192110 yields f_31800787 itself
        // instead of dividing by zero.
        return actual.f_31800787.toFloat() / actual.f_74192110.coerceAtLeast(1)
    }

    fun gamePaused(): Boolean = Minecraft.m_20213497().m_67869219()

    @Suppress("KotlinConstantConditions")
    fun pausesWorld(): Boolean =
        SocialHosting.singleplayer && !SocialHosting.lanOpen && P2PSessionManager.currentSessionId == null

    fun skyDarkness(entity: C_74425583): Int = entity.f_94306729.m_88486855(1f)
}
