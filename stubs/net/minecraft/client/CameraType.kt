// Stand-in for Minecraft's camera perspective setting (host class, not rebuilt).
package net.minecraft.client

enum class CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;

    fun isFirstPerson(): Boolean = this == FIRST_PERSON

    /** Intermediary name of [isFirstPerson]. */
    fun method_31034(): Boolean = isFirstPerson()
}
