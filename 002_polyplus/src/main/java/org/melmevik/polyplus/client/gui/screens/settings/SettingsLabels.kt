package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.client.Minecraft
import net.minecraft.network.chat.Component

/**
 * Resolves the Settings page's own chrome (category names and supplement labels) into the
 * active language, with guaranteed English defaults.
 *
 * Category names come from the host game's own tooltip baseline keys (e.g. `options.videoTitle`),
 * so they follow the selected language wherever a real locale exists. In English the copy is
 * pinned instead. Supplement labels have no baseline counterpart and are always returned as
 * authored.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused", "ReplaceGetOrSet")
object SettingsLabels {

    /**
     * Pinned English copy keyed by translation key, consulted only while an en_* language is
     * selected; keys absent here fall back to the caller's text.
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

    // Lookup chains are tried in order; the first key with a real translation wins.
    private val categoryKeys: Map<SettingsCategory, List<String>> = mapOf(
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

    /** Localized category name (fully localizes for non-English host languages). */
    fun category(category: SettingsCategory): String {
        // In English the category's own english name is used, so no baseline key is ever
        // consulted.
        if (isEnglish()) return category.english
        val keys = categoryKeys[category] ?: return category.english
        for (key in keys) {
            // A lookup that throws only skips this key, so a later key in the chain can still win.
            val candidate = runCatching { translate(key) }.getOrNull() ?: continue
            // Untranslated (unknown) keys come back literally; skip them.
            if (candidate == key) continue
            // Drops surrounding spaces and one trailing ellipsis, ASCII or single glyph:
            // "Language... " becomes "Language".
            val cleaned = candidate.trim().removeSuffix("...").removeSuffix("…").trim()
            // A translation that is blank after cleanup falls through to the next key, then to the
            // English name.
            if (cleaned.isNotEmpty()) return cleaned
        }
        return category.english
    }

    /** A supplement label: English in English, localized elsewhere. */
    fun label(key: String, fallback: String): String {
        // Outside English the fallback is returned unchanged, even when this map has the key.
        return if (isEnglish()) english[key] ?: fallback else fallback
    }

    /** A label that has its own language key, e.g. `options.simulation_distance`. */
    fun text(key: String): String = label(key, translate(key))

    /**
     * Not guarded here; only category() wraps it, so text() lets a failure propagate.
     */
    private fun translate(key: String) = Component.translatable(key).string

    private fun isEnglish(): Boolean {
        // If the client or its language manager is unavailable, the code is null and the language
        // counts as non-English.
        val code = runCatching {
            Minecraft.getInstance().languageManager.selected
        }.getOrNull()
        // Case-insensitive, so "EN_GB" matches; a bare "en" without an underscore does not.
        return isEnglishCode(code)
    }

    // Any en_* locale counts as English.
    private fun isEnglishCode(code: String?) = code != null && code.lowercase().startsWith("en_")
}
