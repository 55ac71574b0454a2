// Stand-in for the maker's compose host controller support (the maker's library, not served). The
// stand-in host reads no game controller (a device is not rebuilt): no controller is active, no
// button is held and the sticks rest at the centre until the host reports otherwise. At the start
// of each client tick a newly held button presses the actions bound to it once.
package org.melmevik.compose.host.controller

import androidx.compose.ui.geometry.Offset
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent

object Controllers {
    private val actions = LinkedHashMap<String, ControllerAction>()
    internal val held = mutableSetOf<ControllerButton>()

    /** The buttons held at the last tick's start. */
    private val pressed = mutableSetOf<ControllerButton>()

    init {
        eventHandler { _: TickEvent.Start ->
            val down = held - pressed
            pressed.clear()
            pressed += held
            actions.values.filter { it.button in down }.forEach { it.press() }
        }.register()
    }

    /** The right stick's deflection, each axis from -1 to 1. */
    var rightStick: Offset = Offset.Zero
        private set

    fun isActive(): Boolean = false

    /** Registers (or returns the registered) action [id]. */
    fun register(id: String, name: String, default: ControllerButton, category: String, radial: Boolean = false): ControllerAction =
        actions.getOrPut(id) { ControllerAction(id, name, default, category, radial) }

    /** Routes the sticks to the caller instead of the camera until the result is closed; with no
     *  controller there is nothing to route. */
    fun captureGameplay(): AutoCloseable = AutoCloseable {}
}
