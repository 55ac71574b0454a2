package org.melmevik.polyplus.client.gui.screens.settings

import net.fabricmc.loader.api.FabricLoader

/**
 * Who made a row in the sidebar: a name and an optional icon, and whether the icon is tinted.
 */
class SettingsOwner(val name: String, val icon: String?, val tinted: Boolean = true) {
    companion object {
        val Minecraft = SettingsOwner(name = "Minecraft", icon = "assets/polyplus/mainmenu/minecraft/minecraft-block.svg")

        val OneClient = SettingsOwner(name = "OneClient", icon = null)

        // read the mod's own name and icon, falling back to the mod id; the icon is not tinted
        fun mod(modId: String): SettingsOwner {
            // runCatching turns a loader failure or an unknown mod into the mod id with no icon.
            val metadata = runCatching { FabricLoader.getInstance().getModContainer(modId).orElse(null)?.metadata }.getOrNull()
            // Asks Fabric for the declared icon suited to 32 pixels; it is absent if the mod
            // declares none.
            val icon = metadata?.getIconPath(32)?.orElse(null)

            return SettingsOwner(name = metadata?.name ?: modId, icon = icon, tinted = false)
        }
    }
}
