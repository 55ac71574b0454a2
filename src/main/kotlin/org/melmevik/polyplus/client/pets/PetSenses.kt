/*
 * Sorts the entities in a cube around a point into reusable PetSight slots, each tagged with a
 * kind, and keeps those slots' positions current. scan queries the level once, then filters,
 * classifies and fills out in order. track later refreshes one slot from its pet or its entity,
 * and poof emits a fixed burst of particles. scan only ever yields PLAYER, ITEM, HOSTILE and MOB;
 * OWNER and PET are never assigned here, only refreshed by track.
 */
package org.melmevik.polyplus.client.pets

import java.util.UUID

import net.minecraft.class_1297
import net.minecraft.class_1308
import net.minecraft.class_1542
import net.minecraft.class_1569
import net.minecraft.class_1657
import net.minecraft.class_238
import net.minecraft.class_2398
import net.minecraft.class_638

/**
 * Sorts the entities around a pet into the kinds the AI reacts to.
 */
object PetSenses {
    /** The kinds of sensed target. */
    const val NONE = 0
    const val OWNER = 1
    const val PLAYER = 2
    const val PET = 3
    const val ITEM = 4
    const val MOB = 5
    const val HOSTILE = 6

    private const val ITEM_LIFT = 0.25
    private const val PET_LIFT = 0.3
    private const val POOF_COUNT = 6
    private const val POOF_SPREAD = 0.3
    private const val POOF_RISE = 0.03

    /**
     * Fill `out` with the entities within [radius] of the point, skipping removed and invisible ones,
     * and return how many were found.
     */
    fun scan(
        level: class_638,
        x: Double,
        y: Double,
        z: Double,
        radius: Double,
        owner: UUID,
        out: Array<PetSight>
    ): Int {
        var count = 0
        // The box is a cube of side 2 * radius, so its corners reach farther than radius; radius 4
        // at x 10 spans x 6 to 14.
        val area = class_238(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius)
        for (entity in entities(level, area)) {
            // Entities beyond the capacity of out are dropped, so the result never exceeds
            // out.size and is 0 for an empty array.
            if (count >= out.size) break
            if (gone(entity) || entity.method_5767()) continue
            // class_1569 is tested before class_1308, so an entity matching both becomes HOSTILE.
            // A class_1657 whose method_5667 equals owner, or that passes method_7325, becomes
            // NONE and is skipped.
            val kind = when (entity) {
                is class_1657 -> if (entity.method_5667() != owner && !entity.method_7325()) PLAYER else NONE
                is class_1542 -> ITEM
                is class_1569 -> HOSTILE
                is class_1308 -> MOB
                else -> NONE
            }
            if (kind == NONE) continue
            // Slots are reused in place: clear wipes the previous entity and pet, and locate
            // overwrites the position.
            val sight = out[count++]
            sight.clear()
            sight.kind = kind
            sight.entity = entity
            locate(sight)
        }
        return count
    }

    /** Refresh an entity or pet sense to the target's current position; false when it is gone. */
    fun track(sight: PetSight): Boolean {
        val pet = sight.pet
        // A pet reference takes priority over any entity in the same slot.
        if (pet != null) {
            if (!pet.present) return false
            sight.x = pet.body.x
            sight.y = pet.body.y + PET_LIFT
            sight.z = pet.body.z
            return true
        }
        // With no pet and no entity, only an OWNER sense stays alive, and its position is left
        // untouched.
        val entity = sight.entity ?: return sight.kind == OWNER
        if (gone(entity)) return false
        locate(sight)
        return true
    }

    /** The spawn burst - a small spread of poof particles around the body. */
    fun poof(level: class_638, x: Double, y: Double, z: Double, seed: Long) {
        for (i in 0 until POOF_COUNT) {
            // With u from PetMind.unit, ox = (u - 0.5) * 0.6, so u = 0.75 gives 0.15. Keys i, i +
            // 16 and i + 32 give each axis its own input, and oy is u * 0.6 with no centring.
            val ox = (PetMind.unit(seed, i.toLong()) - 0.5) * 2.0 * POOF_SPREAD
            val oy = PetMind.unit(seed, i + 16L) * POOF_SPREAD * 2.0
            val oz = (PetMind.unit(seed, i + 32L) - 0.5) * 2.0 * POOF_SPREAD
            level.method_8406(class_2398.field_11203, x + ox, y + oy, z + oz, 0.0, POOF_RISE, 0.0)
        }
    }

    private fun locate(sight: PetSight) {
        val entity = sight.entity ?: return
        sight.x = entity.method_23317()
        sight.z = entity.method_23321()
        // Items are aimed at their method_23318 value plus 0.25 rather than at eyeY.
        sight.y = if (sight.kind == ITEM) entity.method_23318() + ITEM_LIFT else eyeY(entity)
    }

    private fun entities(level: class_638, area: class_238): List<class_1297> =
        level.method_8335(null, area)

    private fun gone(entity: class_1297): Boolean = entity.method_31481()

    private fun eyeY(entity: class_1297): Double = entity.method_23320()
}
