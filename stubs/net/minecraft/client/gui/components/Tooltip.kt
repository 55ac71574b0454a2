// Stand-in for Minecraft's widget tooltip (host class, not rebuilt): its text. It implements
// TooltipAccessor and SettingsTooltipAccessor, as the game's class does once the mixin config's accessors are applied.
package net.minecraft.client.gui.components

import net.minecraft.network.chat.Component

class Tooltip private constructor(val message: Component) : org.melmevik.polyplus.mixin.client.access.TooltipAccessor,
    org.melmevik.polyplus.mixin.client.access.SettingsTooltipAccessor {
    override fun `polyplus$message`(): Component = message

    companion object {
        @JvmStatic
        fun create(message: Component): Tooltip = Tooltip(message)
    }
}
