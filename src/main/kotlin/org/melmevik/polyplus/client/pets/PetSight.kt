/*
 * Holds one sensed target and its last known position, overwritten slot by slot rather than
 * reallocated.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.class_1297

/** An entity or pet the AI has sensed. Reused in place across scans. */
class PetSight {
    /** One of the [PetSenses] kinds. */
    var kind = PetSenses.NONE

    /** The entity this sense tracks; null for a pet sense or the owner. */
    var entity: class_1297? = null

    /** The live pet this sense tracks; null for an entity sense or the owner. */
    var pet: PetManager.Pet? = null

    /** The target's position, refreshed by [PetSenses.track]. */
    var x = 0.0

    var y = 0.0

    var z = 0.0

    /**
     * Leaves x, y and z as they were; callers that reuse a slot set the position afterwards.
     */
    fun clear() {
        kind = PetSenses.NONE
        entity = null
        pet = null
    }

    /**
     * Shares the entity and pet references; nothing is duplicated.
     */
    fun copy(other: PetSight) {
        kind = other.kind
        entity = other.entity
        pet = other.pet
        x = other.x
        y = other.y
        z = other.z
    }
}
