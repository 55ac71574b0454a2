/*
 * Lists the burst kinds, and declaration order fixes each kind's ordinal.
 */
package org.melmevik.polyplus.client.lobby

/** The kinds of burst a celebration beat can play. */
enum class BurstBeat {
    COLUMN,
    SHOWER,
    CONFETTI,
    GLEAMS,
    CROWN,
    GLINT,
}
