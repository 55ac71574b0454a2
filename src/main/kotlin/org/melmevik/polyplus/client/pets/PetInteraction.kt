/*
 * Each interaction pairs a lookup key with a float value and a seconds value.
 */
package org.melmevik.polyplus.client.pets

/**
 * Interactions a pet can perform. [key] is the name looked up by [Companion.fromKey].
 */
enum class PetInteraction(val key: String, val value: Float, val seconds: Double) {
    Greet("greet", 1f, 3.0),
    Follow("follow", 2f, 6.0),
    Nap("nap", 3f, 30.0),
    Play("play", 4f, 8.0),
    Chase("chase", 5f, 12.0);

    companion object {
        /**
         * This is an exact, case-sensitive match, so an unknown or differently cased key yields
         * null.
         */
        fun fromKey(key: String): PetInteraction? = entries.firstOrNull { it.key == key }
    }
}
