// Stand-in for Minecraft's narrator front (host class, not rebuilt): the narrator setting, whether
// the speech library works, and vanilla's complaint when it is switched on without one.
package net.minecraft.client

import com.mojang.text2speech.Narrator
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

class GameNarrator(private val minecraft: Minecraft) {
    private val narrator: Narrator = Narrator.getNarrator()

    fun getStatus(): NarratorStatus = minecraft.options.narratorStatus

    val isActive: Boolean @JvmName("isActiveProperty") get() = narrator.active()

    fun isActive(): Boolean = narrator.active()

    /** Speaks [text] at once, cutting off what is being said, when the narrator is on. */
    fun saySystemNow(text: Component) {
        if (getStatus() != NarratorStatus.OFF && isActive) narrator.say(text.string, true)
    }

    /** Called when the setting changes; without a speech library vanilla shows a failure screen. */
    fun checkStatus(narratorEnabled: Boolean) {
        if (narratorEnabled && !isActive) {
            minecraft.setScreen(object : Screen(Component.literal("Narrator unavailable")) {})
        }
    }
}
