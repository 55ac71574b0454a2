// Stand-in for Minecraft's "open this link?" prompt (host class, not rebuilt): the link, and the
// yes/no callback; confirmLinkNow opens the link on yes and returns to the screen before.
package net.minecraft.client.gui.screens

import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component
import net.minecraft.util.Util

class ConfirmLinkScreen(callback: BooleanConsumer, val url: String, val trusted: Boolean) :
    ConfirmScreen(callback, Component.translatable("chat.link.confirmTrusted"), Component.literal(url)) {
    companion object {
        @JvmStatic
        fun confirmLinkNow(lastScreen: Screen, url: String) {
            val minecraft = Minecraft.getInstance()
            minecraft.setScreen(ConfirmLinkScreen({ accepted ->
                if (accepted) Util.getPlatform().openUri(url)
                minecraft.setScreen(lastScreen)
            }, url, true))
        }

        /** [confirmLinkNow] for a link given as a URI (the prompt here asks alike whether the link is trusted or not). */
        @JvmStatic
        fun confirmLinkNow(lastScreen: Screen, uri: java.net.URI, trusted: Boolean) = confirmLinkNow(lastScreen, uri.toString())

        /** Intermediary name of [confirmLinkNow]. */
        @JvmStatic
        fun method_49623(lastScreen: Screen, url: String) = confirmLinkNow(lastScreen, url)
    }
}
