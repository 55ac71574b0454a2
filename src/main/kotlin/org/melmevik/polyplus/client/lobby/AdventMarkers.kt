/*
 * Builds overlay bone names by appending fixed suffixes to a door's bone name. It also decides,
 * from a door's look and open state, which overlays and which task badge it shows.
 */
package org.melmevik.polyplus.client.lobby

/** The names of each door's overlay bones, and which of them a door shows. */
object AdventMarkers {

    /** Suffix of a door's bow. */
    private const val BOW = "_bow"

    /** Suffix of a door's note. */
    private const val NOTE = "_note"

    /** Suffix of a door's day label. */
    private const val LABEL = "_label"

    /** Suffix of a door's mark. */
    private const val MARK = "_mark"

    /**
     * Only the bow and note overlays are listed here; the label and mark names come from their own
     * functions.
     */
    fun all(bone: String) = listOf(bone + BOW, bone + NOTE)

    fun label(bone: String) = bone + LABEL

    fun note(bone: String) = bone + NOTE

    fun mark(bone: String) = bone + MARK

    /** The overlays a closed door shows: its bow when ready, its note when it has tasks or a note. */
    fun shown(bone: String, look: DoorLook?, open: Boolean): Set<String> = when {
        // Being open outranks the look, so an open door shows no overlay whatever its look.
        open || look == null -> emptySet()
        look == DoorLook.READY -> setOf(bone + BOW)
        look == DoorLook.TASKS || look == DoorLook.NOTE -> setOf(bone + NOTE)
        else -> emptySet()
    }

    /** The task count badge, 9+ past nine; none on an open door or one without tasks. */
    fun count(look: DoorLook?, tasks: Int, open: Boolean) = when {
        open || tasks <= 0 -> null
        // A TASKS or NOTE door with 12 tasks shows "9+", and one with 9 shows "9". A READY door
        // gets no badge whatever its count.
        look == DoorLook.TASKS || look == DoorLook.NOTE -> if (tasks > MAX_COUNT) "9+" else tasks.toString()
        else -> null
    }

    /** The largest count shown as a number. */
    private const val MAX_COUNT = 9
}
