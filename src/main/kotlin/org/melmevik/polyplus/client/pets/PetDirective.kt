/*
 * Holds the one interaction a pet is following, with its partner, role, target mark, circle path
 * and last anchor. active is derived from interaction being set, and started from startedAt no
 * longer being NaN. clear drops the interaction, partner, both start times and authored. It leaves
 * the mark, circle and anchor numbers as they were, so they keep their last values until something
 * writes them again.
 */
package org.melmevik.polyplus.client.pets

/**
 * The latest interaction directed at a pet.
 */
internal class PetDirective {
    /** Active interaction, null when there is none. */
    var interaction: PetInteraction? = null
    /** Partner pet, if any. */
    var partner: PetManager.Pet? = null
    var role = 0
    /** Per-pet mark and facing. */
    var markX = 0.0; var markY = 0.0; var markZ = 0.0; var faceYaw = 0f
    /** Circle definition. */
    var circleX = 0.0; var circleZ = 0.0; var circleRadius = 0.0
    var circlePhase = 0.0; var spin = 1.0
    /** Last received anchor. */
    var anchorX = 0.0; var anchorY = 0.0; var anchorZ = 0.0; var anchorYaw = 0f
    var baseMarkX = 0.0; var baseMarkY = 0.0; var baseMarkZ = 0.0
    /** Second the current interaction started, NaN before it starts. */
    var startedAt = Double.NaN
    /** Clock value at that same start, NaN before it starts. */
    var startedClock = Double.NaN
    var authored = false

    val active: Boolean get() = interaction != null
    val started: Boolean get() = !startedAt.isNaN()

    fun clear() {
        interaction = null
        partner = null
        startedAt = Double.NaN
        startedClock = Double.NaN
        authored = false
    }
}
