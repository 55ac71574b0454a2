/*
 * Builds the option sections shown for four general settings categories. Each section wraps a
 * titled list of rows produced by SettingsLegacyOptions. Callers check supports before asking for
 * sections, and any unsupported category gets an empty list. Saving is handed straight to
 * SettingsLegacyOptions.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import net.minecraft.unmapped.C_76792751
import net.minecraft.unmapped.C_85740840

object GeneralOptions {
    /**
     * This set must match the branches in sections: a category listed here but not there would be
     * reported as supported yet produce no sections.
     */
    private val supported = setOf(SettingsCategory.Sound, SettingsCategory.Mouse, SettingsCategory.Chat, SettingsCategory.Online)

    fun supports(category: SettingsCategory) = category in supported

    fun save() = SettingsLegacyOptions.save()

    /**
     * The parent argument is not read here. Sound uses the dedicated sound rows, and the other
     * categories pick specific option entries for each section.
     */
    fun sections(category: SettingsCategory, parent: () -> C_85740840?): List<GeneralSection> = when (category) {
        SettingsCategory.Sound -> listOf(section(
            "Volume",
            SettingsLegacyOptions.soundRows()
        ))
        SettingsCategory.Mouse -> listOf(section("Movement",
            SettingsLegacyOptions.rows(

                C_76792751.C_92207510.f_89654893, C_76792751.C_92207510.f_43739774,
            )
        ))
        SettingsCategory.Chat -> listOf(
            section("Messages",
                SettingsLegacyOptions.rows(

                    C_76792751.C_92207510.f_09661583, C_76792751.C_92207510.f_29585769, C_76792751.C_92207510.f_83900333, C_76792751.C_92207510.f_58437164,
                )),
            section("Appearance",
                SettingsLegacyOptions.rows(

                    C_76792751.C_92207510.f_41694255, C_76792751.C_92207510.f_55262087, C_76792751.C_92207510.f_60600949, C_76792751.C_92207510.f_56804239, C_76792751.C_92207510.f_40247870,
                )),
            section(
                "Other",
                SettingsLegacyOptions.rows(

                    C_76792751.C_92207510.f_34252440
                )
            )
        )
        SettingsCategory.Online -> listOf(section("Realms", SettingsLegacyOptions.rows(

            C_76792751.C_92207510.f_76679732
        )))
        else -> emptyList()
    }

    /**
     * Wraps rows in a GeneralSection with no actions, relying on its empty default.
     */
    private fun section(title: String, rows: List<SettingRow>) = GeneralSection(SettingSection(title, rows))
}
