// Stand-in for Minecraft's vanilla title screen (host class, not rebuilt); on the legacy client its
// init is m_41805697, which lays out its buttons (none here: the stand-in shows its title).
package net.minecraft.client.gui.screens

import net.minecraft.network.chat.Component

class TitleScreen : Screen(Component.literal("Minecraft")) {
    override fun init() = m_41805697()

    /** Legacy (hashed) name of the title screen's init (initGui). */
    fun m_41805697() {
        buttons.clear()
    }
}
