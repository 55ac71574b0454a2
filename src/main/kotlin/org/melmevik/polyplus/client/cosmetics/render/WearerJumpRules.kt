/*
 * Pure checks that decide when a move, a pet or an anchor change breaks rings; for example, an
 * absolute X of 110 with current X 100 gives an offset of 10.
 */
package org.melmevik.polyplus.client.cosmetics.render

import org.melmevik.polyplus.client.pets.PetArchetype

/** Rules for when a wearer has moved far enough in one go that their rings must break. */
internal object WearerJumpRules {
    /** Distance, in blocks, a single move must exceed to count as a jump. */
    const val JUMP_BLOCKS = 2.0
    /**
     * Comparing squared distances avoids a square root: a move of (1,1,1) gives 3, which is not
     * above 4, so it is no jump, and a move of exactly 2 blocks is not one either.
     */
    private const val JUMP_BLOCKS_SQ = JUMP_BLOCKS * JUMP_BLOCKS

    /** True when the move is longer than [JUMP_BLOCKS]. */
    fun jumped(dx: Double, dy: Double, dz: Double) = dx * dx + dy * dy + dz * dz > JUMP_BLOCKS_SQ

    /** The move a teleport makes on one axis: a relative value already is one, an absolute one is taken from [current]. */
    fun offset(relative: Boolean, value: Double, current: Double) = if (relative) value else value - current

    /** Whether a pet of this archetype moves with its owner. */
    fun petJumpsWithOwner(archetype: PetArchetype?): Boolean = archetype == PetArchetype.Shoulder

    /** True when an anchor was set and has changed. */
    fun anchorSwitched(previous: String?, current: String) = previous != null && previous != current

}
