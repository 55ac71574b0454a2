/*
 * Lists three pet archetypes. fromName matches them case-insensitively and returns null for null
 * or unknown names.
 */
package org.melmevik.polyplus.client.pets

enum class PetArchetype {
    Walking,
    Flying,
    Shoulder;

    companion object {
        fun fromName(name: String?): PetArchetype? = when (name?.lowercase()) {
            "walking" -> Walking
            "flying" -> Flying
            "shoulder" -> Shoulder
            else -> null
        }
    }
}
