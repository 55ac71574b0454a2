/*
 * Fixed settings categories, each carrying an English name and an icon that is either a short name
 * or an SVG asset path.
 */
package org.melmevik.polyplus.client.gui.screens.settings

enum class SettingsCategory(val english: String, val icon: String) {
    Video("Video", "hud"),
    Sound("Sound", "assets/polyplus/mainmenu/volume-max.svg"),
    Controls("Controls", "keyboard"),
    Mouse("Mouse", "move"),
    Skin("Skin", "assets/polyplus/mainmenu/user-01.svg"),
    Accessibility("Accessibility", "eye"),
    Language("Language", "assets/polyplus/mainmenu/globe-01.svg"),
    Chat("Chat", "assets/polyplus/mainmenu/message-chat-circle.svg"),
    Online("Online", "cloud"),
    Packs("Resource packs", "assets/polyplus/mainmenu/package-01.svg"),
    Mods("More from mods", "spanner");

    /**
     * Recomputed on every read through SettingsLabels.category, so it follows the current
     * language.
     */
    val label get() = SettingsLabels.category(this)
}
