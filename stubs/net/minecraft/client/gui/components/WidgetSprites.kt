// Stand-in for Minecraft's widget sprite set (host class, not rebuilt): the sprite a widget draws
// when enabled or disabled, focused or not.
package net.minecraft.client.gui.components

import net.minecraft.resources.Identifier

class WidgetSprites(
    private val enabled: Identifier,
    private val disabled: Identifier,
    private val enabledFocused: Identifier = enabled,
    private val disabledFocused: Identifier = disabled,
) {
    fun get(enabled: Boolean, focused: Boolean): Identifier = when {
        enabled && focused -> enabledFocused
        enabled -> this.enabled
        focused -> disabledFocused
        else -> disabled
    }
}
