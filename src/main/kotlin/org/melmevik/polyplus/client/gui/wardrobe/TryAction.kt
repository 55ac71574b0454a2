/*
 * Defines the closed set of actions a wardrobe try can offer. Each subclass builds its key from a
 * fixed prefix plus its payload.
 */
package org.melmevik.polyplus.client.gui.wardrobe

/**
 * An action that can be tried out in the wardrobe. [key] identifies the action, [label] names it.
 */
sealed class TryAction(val key: String, val label: String) {
    object Jump : TryAction("jump", "Jump")

    /** Fires [signal] once. */
    class Pulse(val signal: Int, label: String) : TryAction("pulse:$signal", label)

    /** Holds [signal]. */
    class Hold(val signal: Int, label: String) : TryAction("hold:$signal", label)

    /** Plays the effect called [name]. */
    class Effect(val name: String, label: String) : TryAction("effect:$name", label)

    object WearAgain : TryAction("equip", "Wear again")
}
