/*
 * Produces display text for settings screens. In English it swaps selected game keys for fixed,
 * friendlier phrases and uses each category's built-in name. In other languages it uses
 * translations of game keys, which translate fetches through C_38554624.m_54126296. The label
 * method needs the caller to supply the fallback text.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.unmapped.C_38554624

object SettingsLabels {
    /**
     * English-only overrides keyed by translation key; a key not listed here falls back to the
     * caller's text.
     */
    private val english = mapOf(
        "options.notifications.display_time" to "Minecraft toast duration",
        "options.narrator" to "Minecraft narrator",
        "options.accessibility.narrator_hotkey" to "Narrator toggle shortcut",
        "soundCategory.voice" to "Minecraft narrator and voices",
        "options.telemetry" to "Minecraft telemetry data",
        "options.realmsNotifications" to "Realms news and invites",
        "options.allowServerListing" to "Show my name in server player lists",
        "options.online.friends.header" to "Minecraft friends",
        "options.friendsList" to "Minecraft friends list",
        "options.allowFriendRequests" to "Allow Minecraft friend requests",
        "options.inGameNotification" to "Minecraft friend alerts in game",
        "options.sharePresence" to "Activity shown to Minecraft friends",
        "options.online.xboxSettings" to "Xbox privacy settings",
        "options.chat.visibility" to "Chat visibility",
        "options.chat.color" to "Chat colors",
        "options.chat.links" to "Clickable web links",
        "options.chat.links.prompt" to "Ask before opening links",
        "options.chat.delay_instant" to "Chat message delay",
        "options.chat.drafts" to "Keep unsent chat messages",
        "options.chat.width" to "Chat width",
        "options.chat.height.focused" to "Chat height when open",
        "options.chat.height.unfocused" to "Chat height when closed",
        "options.chat.line_spacing" to "Chat line spacing",
        "options.musicToast" to "Now playing toast",
        "options.showNowPlayingToast" to "Show now playing toast",
        "options.showSubtitles" to "Sound subtitles",
        "options.accessibility.menu_background_blurriness" to "Minecraft menu background blur",
        "options.accessibility.panorama_speed" to "Title screen panorama speed",
        "options.hideSplashTexts" to "Hide title screen splash text",
        "options.darkMojangStudiosBackgroundColor" to "Black Mojang loading screen",
        "options.glintSpeed" to "Enchantment glint speed",
        "options.glintStrength" to "Enchantment glint strength",
    )

    /**
     * Keys tried in order for each category's translated name; Mods has no entry, so it always
     * shows its English name.
     */
    private val categoryKeys = mapOf(
        SettingsCategory.Video to listOf("options.videoTitle"),
        SettingsCategory.Sound to listOf("options.sounds.title"),
        SettingsCategory.Controls to listOf("controls.title"),
        SettingsCategory.Mouse to listOf("options.mouse_settings.title"),
        SettingsCategory.Skin to listOf("options.skinCustomisation.title"),
        SettingsCategory.Accessibility to listOf("options.accessibility.title"),
        SettingsCategory.Language to listOf("options.language.title", "options.language"),
        SettingsCategory.Chat to listOf("options.chat.title"),
        SettingsCategory.Online to listOf("options.online.title"),
        SettingsCategory.Packs to listOf("resourcePack.title"),
    )

    /**
     * For example, Language tries options.language.title first; if that throws or returns the key
     * itself, options.language is tried, and a result like "Language..." becomes "Language".
     */
    fun category(category: SettingsCategory): String {
        if (isEnglish) return category.english
        // First translation that differs from its key, without a trailing ellipsis
        return categoryKeys[category].orEmpty()
            .firstNotNullOfOrNull { key ->
                runCatching { translate(key) }.getOrNull()
                    ?.takeUnless { it == key }
                    ?.trim()
                    ?.removeSuffix("...")
                    ?.removeSuffix("…")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
            ?: category.english
    }

    /**
     * Only English consults the override table; other languages always get the fallback, even for
     * listed keys.
     */
    fun label(key: String, fallback: String): String =
        if (isEnglish) english[key] ?: fallback else fallback

    /**
     * translate runs before the English check, so it is called even when an override replaces its
     * result.
     */
    fun text(key: String): String = label(key, translate(key))

    private fun translate(key: String): String = C_38554624.m_54126296(key)

    /**
     * A getter, so each call re-checks SettingsLegacyOptions and picks up a language change.
     */
    private val isEnglish get() = SettingsLegacyOptions.isEnglish()

    private fun isEnglishCode(code: String?): Boolean = code?.lowercase()?.startsWith("en_") == true
}
