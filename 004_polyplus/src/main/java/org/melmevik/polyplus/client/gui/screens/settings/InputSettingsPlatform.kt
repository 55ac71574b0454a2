package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.unmapped.C_76792751
import net.minecraft.unmapped.C_85740840

/**
 * Plumbing for the controls, skin, accessibility and language screens, backed by [SettingsLegacyOptions].
 */
object InputSettingsPlatform {

    /** Whether the language screen can list languages on this version. */
    const val available: Boolean = true

    /** The translated text for [key], without a trailing ellipsis. */
    fun text(key: String): String = SettingsLegacyOptions.text(key).removeSuffix("...")

    /**
     * Writes through the shared legacy options store that every screen here reads from.
     */
    fun save() {
        SettingsLegacyOptions.save()
    }

    /**
     * Builds one section, titled by the vanilla controls title, with rows from that legacy options
     * group.
     */
    fun controlsSections(): List<SettingSection> =
        listOf(SettingSection(text("controls.title"), SettingsLegacyOptions.rows(C_76792751.C_92207510.f_98364490)))

    fun skinSections(): List<SettingSection> =
        listOf(SettingSection(text("options.skinCustomisation.title"), SettingsLegacyOptions.skinRows()))

    /**
     * No accessibility options are listed on this version, so the screen gets no sections.
     */
    fun accessibilitySections(): List<SettingSection> = emptyList()

    /** The font section for the options screen. */
    fun fontSection(): SettingSection =
        SettingSection("Font", SettingsLegacyOptions.rows(C_76792751.C_92207510.f_81438509))

    /** The warning sentence vanilla shows when a language can change the style of text. */
    fun languageWarning(): String = text("options.languageWarning")

    /** The current language code. */
    fun currentLanguage(): String = SettingsLegacyOptions.currentLanguage()

    fun languages(): List<LanguageEntry> = SettingsLegacyOptions.languages()

    /**
     * Passes the code straight on; nothing here checks that it appears in languages().
     */
    fun applyLanguage(code: String) {
        SettingsLegacyOptions.applyLanguage(code)
    }

    /** There is no in game accessibility guide here, so this does nothing. */
    fun openAccessibilityGuide(parent: C_85740840) {
    }

    /** The label for the guide button, empty when there is no guide. */
    fun accessibilityGuideLabel(): String = ""
}
