/*
 * Maps each variable slot index to its name and lists the float codes for enum values kept in the
 * variable array.
 */
package org.melmevik.polyplus.client.pets

/**
 * The pet state variable slots and the names they go by.
 */
object PetVariables {
    /**
     * The order must match the index constants: NAMES[MODE] is pet_mode and NAMES[LOOK_PITCH] is
     * pet_look_pitch, so reordering one side breaks the other.
     */
    val NAMES: Array<String> = arrayOf(
        "pet_mode",
        "pet_speed",
        "pet_distance",
        "pet_on_ground",
        "pet_in_water",
        "pet_mood",
        "pet_interaction",
        "pet_role",
        "pet_interaction_time",
        "pet_action",
        "pet_look_yaw",
        "pet_look_pitch",
    )

    const val MODE = 0
    const val SPEED = 1
    const val DISTANCE = 2
    const val ON_GROUND = 3
    const val IN_WATER = 4
    const val MOOD = 5
    const val INTERACTION = 6
    const val ROLE = 7
    const val INTERACTION_TIME = 8
    const val ACTION = 9
    const val LOOK_YAW = 10
    const val LOOK_PITCH = 11

    // Enum values kept as floats in the variable array.
    const val IDLE = 0f
    const val FOLLOWING = 1f
    const val CATCHING_UP = 2f
    const val SITTING = 3f
    const val RIDING = 4f
    const val SLEEPING = 5f
    const val WANDERING = 6f
    const val PLAYING = 7f
    /**
     * IDLE_ACTION is 8f, distinct from IDLE at 0f.
     */
    const val IDLE_ACTION = 8f
}
