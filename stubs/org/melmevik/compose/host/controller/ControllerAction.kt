// Stand-in for the maker's compose host controller action (the maker's library, not served): a
// named action bound to a controller button; pressed while its button is held, with the handlers
// its presses run.
package org.melmevik.compose.host.controller

class ControllerAction(
    val id: String,
    val name: String,
    var button: ControllerButton,
    val category: String,
    val radial: Boolean,
) {
    private val pressHandlers = mutableListOf<() -> Unit>()

    fun isPressed(): Boolean = button != ControllerButton.NONE && button in Controllers.held

    /** An action that shows in the radial menu can be bound to any button. */
    fun isRebindable(): Boolean = radial || button != ControllerButton.NONE

    fun onPress(run: () -> Unit): ControllerAction = apply { pressHandlers += run }

    /** Its button was pressed: runs the press handlers. */
    internal fun press() = pressHandlers.forEach { it() }
}
