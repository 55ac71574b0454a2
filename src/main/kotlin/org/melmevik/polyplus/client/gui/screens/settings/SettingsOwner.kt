package org.melmevik.polyplus.client.gui.screens.settings

import net.fabricmc.loader.api.FabricLoader

/**
 * Who a settings entry belongs to, so the UI can show each category's origin.
 *
 * [tinted] selects whether the icon is drawn tinted or as a flat mod logo.
 */
class SettingsOwner(val name: String, val icon: String?, val tinted: Boolean = true) {
    companion object {
        /** Gala Client's own entries. */
        val oneClient = SettingsOwner("Gala Client", null)

        /** Vanilla Minecraft categories. */
        val minecraft = SettingsOwner("Minecraft", "assets/polyplus/mainmenu/minecraft/minecraft-block.svg")

        /**
         * Another mod's categories, attributed by its Fabric metadata. Falls back to the raw id when the mod or its
         * metadata is unavailable.
         */
        fun mod(modId: String): SettingsOwner {
            // runCatching also covers the loader being unavailable. An unknown mod gives null
            // metadata, so the name falls back to modId.
            val metadata = runCatching { FabricLoader.getInstance().getModContainer(modId).orElse(null)?.metadata }.getOrNull()
            // The icon is requested at size 32 and may be null. It is marked untinted so the mod
            // logo is drawn flat.
            return SettingsOwner(metadata?.name ?: modId, metadata?.getIconPath(32)?.orElse(null), tinted = false)
        }
    }
}
