/*
 * Keeps, per entity id, a flat float snapshot of eight model parts and hands it to pet code for a
 * short window. nextFrame advances a shared frame counter, and capture overwrites an entity's
 * reused entry and stamps it with that frame. read accepts only the current or previous frame, and
 * every 64th frame older entries are pruned.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_591
import net.minecraft.class_630

/**
 * Per-frame capture of a player model's part poses, keyed by entity id, read back for pets.
 */
internal object PetOwnerParts {
    /**
     * Part indices into a capture; each part takes [PART_FLOATS] floats.
     */
    const val ROOT = 0
    const val HEAD = ROOT + 1
    const val BODY = HEAD + 1
    const val RIGHT_ARM = BODY + 1
    const val LEFT_ARM = RIGHT_ARM + 1
    const val RIGHT_LEG = LEFT_ARM + 1
    const val LEFT_LEG = RIGHT_LEG + 1
    const val HAT = LEFT_LEG + 1

    const val PART_FLOATS = 9
    /**
     * Eight parts of nine floats each (position, rotation, scale) give 72; LEFT_ARM, at index 4,
     * starts at float 36.
     */
    const val FLOATS = (HAT + 1) * PART_FLOATS

    /**
     * Whether the skin's hat layer moves with the head.
     */
    const val HAT_ON_HEAD = true

    /**
     * Stale captures are pruned every [PRUNE_EVERY] frames, keeping those from the
     * last [KEEP_FRAMES] frames.
     */
    private const val PRUNE_EVERY = 64
    private const val KEEP_FRAMES = 2L

    private class Captured {
        val parts = FloatArray(FLOATS)
        var frame = Long.MIN_VALUE
    }

    private val captured = PetLongMap<Captured>()
    private var frame = 0L

    private var keepFrom = 0L

    /**
     * Reads keepFrom, so nextFrame sets it before pruning; at frame 128 this keeps captures from
     * frame 126 on.
     */
    private val keep: (Captured) -> Boolean = { it.frame >= keepFrom }

    internal fun nextFrame() {
        frame++
        if (frame % PRUNE_EVERY == 0L) {
            keepFrom = frame - KEEP_FRAMES
            captured.removeStale(keep)
        }
    }

    /**
     * Returns the entry's own array, which the entity's next capture overwrites in place.
     */
    internal fun read(entityId: Int): FloatArray? {
        val entry = captured[entityId.toLong()] ?: return null
        // A capture from the previous frame is still accepted; anything older is stale.
        return entry.takeIf { it.frame >= frame - 1 }?.parts
    }

    internal fun forget() {
        captured.clear()
    }

    @JvmStatic
    fun capture(entityId: Int, model: class_591) {
        // A missing entry is created and stored once, and later captures reuse its array.
        val entry = captured[entityId.toLong()] ?: Captured().also { captured.put(entityId.toLong(), it) }
        val parts = entry.parts
        put(parts, ROOT, model.method_63512())
        put(parts, HEAD, model.field_3398)
        put(parts, BODY, model.field_3391)
        put(parts, RIGHT_ARM, model.field_3401)
        put(parts, LEFT_ARM, model.field_27433)
        put(parts, RIGHT_LEG, model.field_3392)
        put(parts, LEFT_LEG, model.field_3397)
        put(parts, HAT, model.field_3394)
        entry.frame = frame
    }

    internal fun set(
        parts: FloatArray,
        index: Int,
        x: Float, y: Float, z: Float,
        xRot: Float, yRot: Float, zRot: Float,
        xScale: Float = 1f, yScale: Float = 1f, zScale: Float = 1f,
    ) {
        // The part index times nine gives the offset, so HEAD, at index 1, fills floats 9 through
        // 17.
        val at = index * PART_FLOATS
        parts[at] = x
        parts[at + 1] = y
        parts[at + 2] = z
        parts[at + 3] = xRot
        parts[at + 4] = yRot
        parts[at + 5] = zRot
        parts[at + 6] = xScale
        parts[at + 7] = yScale
        parts[at + 8] = zScale
    }

    /**
     * Feeds nine of the part's fields into set, in the order of its x, y, z, rotation and scale
     * parameters.
     */
    private fun put(parts: FloatArray, index: Int, part: class_630) = set(
        parts, index,
        part.field_3657, part.field_3656, part.field_3655,
        part.field_3654, part.field_3675, part.field_3674,
        part.field_37938, part.field_37939, part.field_37940,
    )
}
