// Stand-in for Minecraft's text click event (host class, not rebuilt): copying a value to the clipboard.
package net.minecraft.network.chat

sealed interface ClickEvent {
    data class CopyToClipboard(val value: String) : ClickEvent {
        /** Intermediary name of [value]. */
        fun comp_3503(): String = value
    }
}
