package org.melmevik.polyplus.client.pets

/**
 * One pet's role inside a shared interaction: where it stands relative to the interaction's center,
 * which way it faces, and how its run is timed.
 */
class PetSharedRole(
    val index: Int,
    /** The interaction this role belongs to. */
    val interaction: PetInteraction,
    /** What the member does in this role. */
    val role: Int,
    /** The position offset from the interaction's center. */
    val offsetX: Double,
    val offsetY: Double,
    val offsetZ: Double,
    /** The facing relative to the interaction's center. */
    val yaw: Float,
    /** One run's length in seconds. */
    val seconds: Double,
    /** False for a run that plays once; true for one that repeats. */
    val looping: Boolean,
    /** The delay before the first run. */
    val startDelay: Double = 0.0
)
