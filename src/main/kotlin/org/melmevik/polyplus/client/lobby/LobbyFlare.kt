/*
 * Shows a block state around a target point at a level that changes from tick to tick, and later
 * puts back what was there. charge, pulse, dim and forget only set the mode and the target. tick
 * turns the mode into a wanted level from FlarePlan and passes it to show. pick records each
 * cell's original state. clear restores only the cells that still hold the state that was last
 * written, so it must run before the cells are picked again.
 */
package org.melmevik.polyplus.client.lobby

import net.minecraft.class_2246
import net.minecraft.class_2338
import net.minecraft.class_243
import net.minecraft.class_2680
import net.minecraft.class_4076
import net.minecraft.class_6089
import net.minecraft.class_638

internal object LobbyFlare {

    /**
     * Used for every method_8652 write, both when placing and when restoring.
     */
    private const val FLAGS = 0b10010

    private enum class Mode { IDLE, CHARGE, PULSE, DIM }

    private var mode = Mode.IDLE
    private var tick = 0
    /**
     * Levels for PULSE, one per tick; reading past its end gives -1, which ends the flare.
     */
    private var plan = IntArray(0)

    private var target: class_243? = null
    private var anchor: class_2338? = null
    private var world: class_638? = null
    /**
     * The exact instance last written; identity checks against it find our own cells, so it must
     * stay that same object.
     */
    private var placed: class_2680? = null
    private var shown = 0
    /**
     * Each position together with the state it held when picked, used to restore it.
     */
    private val cells = ArrayList<Pair<class_2338, class_2680>>()

    /**
     * Ignored during PULSE so a pulse always finishes; repeated calls keep tick, so the ramp
     * carries on.
     */
    fun charge(origin: class_243) {
        if (mode == Mode.PULSE) return
        if (mode != Mode.CHARGE) tick = 0
        mode = Mode.CHARGE
        target = origin
    }

    /**
     * Built from the current shown level, so a pulse can start from what is already displayed; it
     * overrides any mode.
     */
    fun pulse(origin: class_243, reduced: Boolean) {
        plan = FlarePlan.levels(reduced, shown)
        tick = 0
        mode = Mode.PULSE
        target = origin
    }

    fun dim() {
        if (mode == Mode.CHARGE) mode = Mode.DIM
    }

    fun forget() {
        clear()
        mode = Mode.IDLE
        tick = 0
        plan = IntArray(0)
        target = null
    }

    /**
     * A change of world clears first, while world still points at the old level, so the restore
     * writes go there. Example plan [3,5,0]: it shows 3, 5, then 0 (originals), and on the fourth
     * tick -1 calls forget.
     */
    fun tick(level: class_638) {
        if (world != null && world !== level) clear()
        val wanted = when (mode) {
            Mode.IDLE -> return
            Mode.CHARGE -> FlarePlan.charge(tick)
            Mode.PULSE -> plan.getOrElse(tick) { -1 }
            Mode.DIM -> FlarePlan.dim(shown)
        }
        tick++
        val point = target
        if (point == null || wanted < 0 || (wanted == 0 && mode == Mode.DIM)) {
            forget()
            return
        }
        show(level, class_2338.method_49638(point), wanted)
    }

    private fun show(level: class_638, at: class_2338, wanted: Int) {
        // Picks again when the point moved to another block or the level changed.
        if (anchor != at || world !== level) {
            clear()
            pick(level, at)
        }
        if (wanted == shown || cells.isEmpty()) return
        // Zero maps to null, and null writes each cell's original state back.
        val state = if (wanted > 0) {
            class_2246.field_31037.method_9564()
                .method_11657(class_6089.field_31187, wanted)
        } else null
        val held = placed
        for ((pos, original) in cells) {
            val current = level.method_8320(pos)
            // Only touch cells that are still air or still hold our own light block.
            if (!current.method_26215() && current !== held) continue
            level.method_8652(pos, state ?: original, FLAGS)
        }
        placed = state
        shown = wanted
        relight(level)
    }

    /**
     * FlarePlan.cells receives a test of method_26215 at each offset; cells must already be empty
     * here, because this only appends.
     */
    private fun pick(level: class_638, at: class_2338) {
        anchor = at
        world = level
        for (cell in FlarePlan.cells { dx, dy, dz ->
            level.method_8320(at.method_10069(dx, dy, dz)).method_26215()
        }) {
            val pos = at.method_10069(cell.dx, cell.dy, cell.dz)
            cells.add(pos to level.method_8320(pos))
        }
    }

    /**
     * Cells changed by anything else since then are left alone.
     */
    private fun clear() {
        val level = world
        val held = placed
        if (level != null && held != null) {
            for ((pos, original) in cells) {
                if (level.method_8320(pos) === held) level.method_8652(pos, original, FLAGS)
            }
            relight(level)
        }
        cells.clear()
        anchor = null
        world = null
        placed = null
        shown = 0
    }

    /**
     * After updating each cell, it calls method_18113 once per distinct section coordinate, not
     * once per cell.
     */
    private fun relight(level: class_638) {
        if (cells.isEmpty()) return
        for ((pos) in cells) level.method_22336().method_15513(pos)
        org.melmevik.polyplus.client.lobby.LobbyCompat.drainLight(level)
        // Re-render each affected chunk section once.
        cells.map { (pos) ->
            Triple(
                class_4076.method_18675(pos.method_10263()),
                class_4076.method_18675(pos.method_10264()),
                class_4076.method_18675(pos.method_10260()),
            )
        }.distinct().forEach { (x, y, z) -> level.method_18113(x, y, z) }
    }
}
