/*
 * Priorities run from 1 to 8 in declaration order. Only the last four goals are leisure, and
 * chases defaults to false.
 */
package org.melmevik.polyplus.client.pets

/** What a pet wants to do at the moment. Defined in order of priority. */
enum class PetGoal(val priority: Int, val leisure: Boolean, val chases: Boolean = false) {
    CatchUp(1, false, true),
    React(2, false, true),
    Play(3, false),
    Follow(4, false, true),
    Look(5, true),
    Wander(6, true),
    Idle(7, true),
    Rest(8, true),
}
