package org.melmevik.polyplus.client.gui.screens.settings

/** State the settings screen hands the game while it is open. */
object Settings {
    /** What render interpolation attaches to: nothing ([Entity.NULL_ATTACHES]) while settings is open. */
    enum class Entity { NULL_ATTACHES }

    /** The current interpolation target; null when no screen has set one. */
    var renderInterpolationTarget: Entity? = null
}
