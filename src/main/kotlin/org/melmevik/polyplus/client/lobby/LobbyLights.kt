/*
 * Lets a click on a lamp in the lobby scene toggle its light. sight records the level and camera
 * each frame. click turns normalized cursor coordinates into a world ray by numerically inverting
 * the camera projection, raycasts to a block and queues it in pending. tick then toggles the
 * position in off, flips the block's lit property and relights the area. emission is queried with
 * the light engine's owner and reports toggled lamps as dark, but only for the engine recorded by
 * sight. sight must run before clicks can aim, and a change of level wipes all state.
 */
package org.melmevik.polyplus.client.lobby

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import net.minecraft.class_1109
import net.minecraft.class_1944
import net.minecraft.class_2338
import net.minecraft.class_239
import net.minecraft.class_243
import net.minecraft.class_2741
import net.minecraft.class_310
import net.minecraft.class_3417
import net.minecraft.class_3726
import net.minecraft.class_3959
import net.minecraft.class_4076
import net.minecraft.class_638

/**
 * The interactive lobby: click a lamp in the scene to switch its light off or back on.
 *
 * Clicks are aimed by inverting the scene camera's projection, and [emission] reports a
 * switched-off lamp as dark to the shown level's block-light engine.
 */
object LobbyLights {
    private const val REACH = 96.0

    /** Newton steps from the cursor back to the view direction. */
    private const val AIM_STEPS = 3
    /**
     * Below this, the projected right and up offsets are nearly parallel and the 2x2 system in aim
     * cannot be solved.
     */
    private const val MIN_DETERMINANT = 1e-9

    private const val CLICK_VOLUME = 0.3f

    /** Click pitch when a lamp is switched back on, and when it is switched off. */
    private const val ON_PITCH = 0.6f
    private const val OFF_PITCH = 0.5f

    /** Block update flags for the lamp state change. */
    private const val FLAGS = 18

    /** Packed positions of the lamps that are switched off. */
    private val off = HashSet<Long>()

    /** The level being shown and its block-light engine, which [emission] keys on. */
    private var level: class_638? = null
    /**
     * Compared by identity in emission, so lamps in any other level's engine are never darkened.
     */
    private var engine: Any? = null

    /** The last camera passed to [sight], used to aim clicks. */
    private var projector: LobbyScene.Projector? = null
    private var eye = class_243(0.0, 0.0, 0.0)
    private var look = class_243(0.0, 0.0, 1.0)
    private var right = class_243(-1.0, 0.0, 0.0)

    /**
     * Holds at most one queued toggle. A second click before the tick replaces the first.
     */
    private var pending: class_2338? = null

    private fun ready() = LobbyScene.showing() && LobbyScene.revealStarted() && !LobbyScene.introPlaying() && !LobbyWardrobe.open

    /** A lit emitter switched off here reads as 0 to this level's block-light engine; everything else keeps [original]. */
    @JvmStatic
    fun emission(owner: Any, pos: Long, original: Int) =
        if (original > 0 && owner === engine && off.isNotEmpty() && pos in off) 0 else original

    /** Records the frame's camera; a new level resets the switched-off lamps. */
    internal fun sight(level: class_638, projector: LobbyScene.Projector, eye: class_243, look: class_243, right: class_243) {
        // Clearing before storing the new level stops positions switched off in the old level from
        // darkening the same coordinates in the new one.
        if (level !== this.level) {
            reset()
            this.level = level
            this.engine = owner(level)
        }
        this.projector = projector
        this.eye = eye
        this.look = look
        this.right = right
    }

    /** Handles a click at normalized coordinates; returns whether a lamp was hit. */
    fun click(x: Double, y: Double): Boolean {
        val level = level ?: return false
        if (!ready() || !LobbyScene.isSceneLevel(level)) return false
        // Converts the cursor from 0..1 with y downward to NDC -1..1 with y upward. For example,
        // (0.25, 0.25) becomes (-0.5, 0.5).
        val direction = aim(x * 2.0 - 1.0, 1.0 - y * 2.0) ?: return false
        // direction is not normalized, so the ray reaches REACH times its length from the eye.
        // Anything other than a block hit returns false.
        val pos = target(level, eye, eye.method_1031(direction.field_1352 * REACH, direction.field_1351 * REACH, direction.field_1350 * REACH)) ?: return false
        // Lamps in the part of the scene not yet revealed are ignored.
        if (LobbyScene.unrevealed(pos.method_10263(), pos.method_10260())) return false
        // A lamp switched off here can always be switched back; otherwise only a light emitter counts.
        val lighting = pos.method_10063() in off
        if (!lighting && level.method_8320(pos).method_26213() <= 0) return false
        pending = pos
        // The click sounds immediately, while the state change waits for tick.
        sound(lighting)
        return true
    }

    /** Applies the pending switch on the client tick, if the level is still the same. */
    fun tick(level: class_638) {
        val pos = pending ?: return
        // pending is cleared before the level check, so a click from a level that has since
        // changed is dropped rather than kept.
        pending = null
        if (level !== this.level) return
        val key = pos.method_10063()
        val lighting = key in off
        // Toggling the set is what emission reads, even when light finds no lit property to flip.
        if (lighting) off.remove(key) else off.add(key)
        light(level, pos, lighting)
        relight(level, pos)
    }

    fun reset() {
        off.clear()
        level = null
        engine = null
        projector = null
        pending = null
    }

    /**
     * The view direction under the given NDC point: points on the plane one unit ahead of the eye
     * are projected, and the offset along `right` and `up` is refined with Newton steps.
     */
    private fun aim(ndcX: Double, ndcY: Double): class_243? {
        val projector = projector ?: return null
        // up comes from right and look, and every probe point lies on the plane one unit along
        // look from the eye.
        val up = right.method_1036(look)

        if (!project(projector, 0.0, 0.0, up)) return null
        val centerX = projector.x
        val centerY = projector.y
        if (!project(projector, 1.0, 0.0, up)) return null
        val srx = projector.x - centerX
        val sry = projector.y - centerY
        if (!project(projector, 0.0, 1.0, up)) return null
        val utx = projector.x - centerX
        val uty = projector.y - centerY
        // srx/sry and utx/uty are the screen offsets of one unit along right and up. This fixed
        // 2x2 matrix is inverted by Cramer's rule in each step below.
        val det = srx * uty - utx * sry
        if (abs(det) < MIN_DETERMINANT) return null

        var a = 0.0
        var b = 0.0
        var x = centerX
        var y = centerY
        repeat(AIM_STEPS) {
            val rx = ndcX - x
            val ry = ndcY - y
            // Example: right maps to (0.5, 0), up maps to (0, 0.5), so det is 0.25. A residual of
            // (0.2, 0.1) adds 0.4 to a and 0.2 to b. Each step reprojects to get the new residual.
            a += (rx * uty - utx * ry) / det
            b += (srx * ry - rx * sry) / det
            if (!project(projector, a, b, up)) return null
            x = projector.x
            y = projector.y
        }
        return class_243(
            look.field_1352 + right.field_1352 * a + up.field_1352 * b,
            look.field_1351 + right.field_1351 * a + up.field_1351 * b,
            look.field_1350 + right.field_1350 * a + up.field_1350 * b,
        )
    }

    /**
     * The result is left in projector.x and projector.y, so every call overwrites the previous
     * one. Callers read the values before projecting again.
     */
    private fun project(projector: LobbyScene.Projector, a: Double, b: Double, up: class_243): Boolean {
        projector.project(
            eye.field_1352 + look.field_1352 + right.field_1352 * a + up.field_1352 * b,
            eye.field_1351 + look.field_1351 + right.field_1351 * a + up.field_1351 * b,
            eye.field_1350 + look.field_1350 + right.field_1350 * a + up.field_1350 * b,
        )
        // Non-finite coordinates mean the point could not be projected.
        return abs(projector.x) <= Double.MAX_VALUE && abs(projector.y) <= Double.MAX_VALUE
    }

    /** Plays the switch click, pitched by whether the lamp is being switched on. */
    private fun sound(lighting: Boolean) {
        val pitch = if (lighting) ON_PITCH else OFF_PITCH
        class_310.method_1551().method_1483().method_4873(class_1109.method_4757(class_3417.field_14962, pitch, CLICK_VOLUME))
    }

    /**
     * The object returned here is what emission compares against as owner.
     */
    private fun owner(level: class_638): Any = level.method_22336().method_15562(class_1944.field_9282)

    private fun target(level: class_638, from: class_243, to: class_243): class_2338? {
        val hit = level.method_17742(class_3959(from, to, class_3959.class_3960.field_17559, class_3959.class_242.field_1348, class_3726.method_16194()))
        return if (hit.method_17783() == class_239.class_240.field_1332) hit.method_17777() else null
    }

    private fun light(level: class_638, pos: class_2338, lighting: Boolean) {
        val state = level.method_8320(pos)
        // Blocks without this property, or already in the requested state, are left as they are.
        if (!state.method_28498(class_2741.field_12548) || state.method_11654(class_2741.field_12548) == lighting) return
        level.method_8652(pos, state.method_11657(class_2741.field_12548, lighting), FLAGS)
    }

    /** Rechecks the light at [pos], runs the pending light updates and re-renders the section. */
    private fun relight(level: class_638, pos: class_2338) {
        level.method_22336().method_15513(pos)
        LobbyCompat.drainLight(level)
        // Block coordinates are converted to section coordinates, e.g. x 37 becomes section 2 and
        // x -1 becomes section -1.
        level.method_18113(
            class_4076.method_18675(pos.method_10263()),
            class_4076.method_18675(pos.method_10264()),
            class_4076.method_18675(pos.method_10260()),
        )
    }

}
