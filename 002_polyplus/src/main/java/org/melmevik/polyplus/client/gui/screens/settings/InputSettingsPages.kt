package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import net.minecraft.client.gui.screens.Screen

object InputSettingsPages : SettingsPageProvider {
    /**
     * This set decides handles(). A category added here also needs a branch in search and Page, or
     * it falls to the else branches and gets no search items and an empty page.
     */
    private val categories = setOf(
        SettingsCategory.Controls,
        SettingsCategory.Skin,
        SettingsCategory.Accessibility,
        SettingsCategory.Language,
    )

    override fun handles(category: SettingsCategory): Boolean = category in categories

    override fun search(category: SettingsCategory, parent: () -> Screen?): List<SettingsSearchItem> =
        when (category) {
            // Controls yields its section items followed by one item per key binding row.
            SettingsCategory.Controls -> searchItems(InputSettingsPlatform.controlsSections()) + keyBindItems()
            SettingsCategory.Skin -> searchItems(InputSettingsPlatform.skinSections())
            SettingsCategory.Accessibility -> searchItems(InputSettingsPlatform.accessibilitySections())
            SettingsCategory.Language -> searchItems(listOf(InputSettingsPlatform.fontSection()))
            else -> emptyList()
        }

    private fun keyBindItems(): List<SettingsSearchItem> =
        KeyBindsPlatform.rows().map {
            SettingsSearchItem(
                title = it.name,
                description = if (it.unbound) it.owner else "${it.owner} ${it.key}",
                category = it.category,
                actionId = "keybind:${it.id}",
                sectionId = it.name,
            )
        }

    @Composable
    override fun Page(category: SettingsCategory, parent: () -> Screen?) {
        when (category) {
            SettingsCategory.Controls -> ControlsPage()
            SettingsCategory.Skin -> SkinSettingsPage { InputSettingsPlatform.skinSections() }
            SettingsCategory.Accessibility -> AccessibilityPage(parent)
            SettingsCategory.Language -> LanguagePage()
            else -> Unit
        }
    }
}
