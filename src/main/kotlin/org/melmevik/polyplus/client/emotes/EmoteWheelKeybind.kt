/*
 * Tracks whether the keyboard/mouse or controller bind for the emote wheel is held, and opens the
 * wheel overlay when a press arrives while it is closed. It also answers whether the configured
 * combo claims a key or mouse button, and which other config keybinds conflict with it. All
 * queries read PolyPlusConfig.emoteWheelKeybind at call time.
 */
package org.melmevik.polyplus.client.emotes

import net.minecraft.class_310
import org.melmevik.oneconfig.api.ui.v1.keybind.KeybindManager
import org.melmevik.oneconfig.api.ui.v1.keybind.TextInputFocus
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.PolyPlusControllers
import org.melmevik.polyplus.client.gui.EmoteWheelOverlay
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The emote wheel's key state holder for the optional
 * [PolyPlusConfig.emoteWheelKeybind].
 *
 * [onKeybindState] / [onControllerState] record the holds and open the wheel when
 * a hold starts while it is closed. [claimsKey] and [claimsButton] report whether
 * the bound combo claims a key or mouse button.
 */
object EmoteWheelKeybind {
  /**
   * The two holds are kept apart so that releasing one bind does not clear the other, and isHeld
   * ORs them.
   */
  @Volatile private var keyHeld = false
  @Volatile private var controllerHeld = false

  /** True while either the keyboard/mouse bind or the controller bind is held. */
  val isHeld: Boolean
    get() = keyHeld || controllerHeld

  /** Records the keyboard hold. A new hold opens the wheel in-world when no screen
   *  is shown, and over the lobby otherwise. */
  fun onKeybindState(pressed: Boolean) {
    // The flag is updated before the open check, so presses while the wheel is already open still
    // count as holds.
    keyHeld = pressed
    if (pressed && !WheelOverlay.isOpen) {
      // When field_1724 is null or a screen is shown, the keyboard path opens the lobby variant.
      // The controller path opens nothing in that case.
      if (class_310.method_1551().field_1724 != null && ClientPlatform.currentScreen() == null) EmoteWheelOverlay.open()
      else EmoteWheelOverlay.openOverLobby()
    }
  }

  /** Records the controller hold. A new hold opens the wheel only in-world with
   *  no screen shown. */
  fun onControllerState(pressed: Boolean) {
    controllerHeld = pressed
    if (pressed && !WheelOverlay.isOpen && class_310.method_1551().field_1724 != null && ClientPlatform.currentScreen() == null)
      EmoteWheelOverlay.open()
  }

  val isBound: Boolean get() = PolyPlusConfig.emoteWheelKeybind.isBound()

  /**
   * Whether the bound combo claims [key]: the key must be one of the bind's keys,
   * no text input may be focused, and the bind must match the currently held keys
   * plus [key] under the given [modifiers].
   */
  fun claimsKey(key: Int, modifiers: Int): Boolean {
    val keybind = PolyPlusConfig.emoteWheelKeybind
    if (!keybind.isBound()) return false
    // A null keyCodes set counts as not containing the key.
    if (keybind.keyCodes?.contains(key) != true || TextInputFocus.isTyping()) return false
    // The tested key is added to the held set because it may not yet be recorded as held.
    // Modifiers are cut to the low four bits, and no mouse buttons are passed.
    return keybind.test(KeybindManager.heldKeys + key, emptySet(), (modifiers and MODIFIER_MASK).toByte())
  }

  /**
   * Whether the bound combo claims a mouse [button] while no text input is focused.
   */
  fun claimsButton(button: Int): Boolean {
    val keybind = PolyPlusConfig.emoteWheelKeybind
    return keybind.isBound() && !TextInputFocus.isTyping() && KeybindManager.isTriggeredByMouse(keybind, button)
  }

  /** True when this platform exposes a controller bind for the wheel. */
  fun canBindController(): Boolean =
    PolyPlusControllers.canBindEmoteWheel()

  /**
   * Titles of the config keybinds that conflict with the current wheel bind.
   * Empty when unbound or when reading the keybinds fails.
   */
  fun conflictingKeybindNames(): List<String> {
    val keybind = PolyPlusConfig.emoteWheelKeybind
    if (!keybind.isBound()) return emptyList()
    return runCatching {
      KeybindManager.configKeybinds()
        .asSequence()
        .mapNotNull { entry ->
          if (entry.keybind !== keybind && keybind.conflictsWith(entry.keybind)) entry.title else null
        }
        .distinct()
        .toList()
    }.getOrDefault(emptyList())
  }

  /**
   * Keeps only bits 0–3 of the modifier flags, giving values from 0 to 15.
   */
  private const val MODIFIER_MASK = 0b1111
}
