// Stand-in for Minecraft's chat abilities of the local player (host class, not rebuilt): what chat the
// player may send and receive, and the restrictions that limit it. The stand-in host's only restriction
// is the player's own chat visibility setting (commands only, or hidden).
package net.minecraft.client.multiplayer.chat

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.ChatVisiblity

class ChatAbilities(private val visibility: ChatVisiblity) {
    fun restrictions(): List<Restriction> =
        if (visibility == ChatVisiblity.FULL) emptyList() else listOf(Restriction(Component.translatable(visibility.getKey())))

    fun canSendMessages(): Boolean = visibility == ChatVisiblity.FULL

    fun canSendCommands(): Boolean = visibility != ChatVisiblity.HIDDEN

    fun canReceiveSystemMessages(): Boolean = visibility != ChatVisiblity.HIDDEN

    fun canReceivePlayerMessages(): Boolean = visibility == ChatVisiblity.FULL

    class Restriction(private val display: Component) {
        fun display(): Component = display
    }
}
