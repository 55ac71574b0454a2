/*
 * Supplies search entries and page content for the controls, skin, accessibility and language
 * settings categories. Search items come from the platform's option sections, and Controls also
 * lists every key binding. Page picks the matching composable and draws nothing for any other
 * category.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.minecraft.unmapped.C_85740840

object InputSettingsPages : SettingsPageProvider {
    private val categories = setOf(SettingsCategory.Controls, SettingsCategory.Skin, SettingsCategory.Accessibility, SettingsCategory.Language)

    override fun handles(category: SettingsCategory) = category in categories

    override fun search(category: SettingsCategory, parent: () -> C_85740840?): List<SettingsSearchItem> = when (category) {
        SettingsCategory.Controls -> searchItems(InputSettingsPlatform.controlsSections()) + keyBindItems()
        SettingsCategory.Skin -> searchItems(InputSettingsPlatform.skinSections())
        SettingsCategory.Accessibility -> searchItems(InputSettingsPlatform.accessibilitySections())
        SettingsCategory.Language -> searchItems(listOf(InputSettingsPlatform.fontSection()))
        else -> emptyList()
    }

    private fun keyBindItems() = KeyBindsPlatform.rows().map {
        // An unbound binding shows just its owner, and a bound one appends its key after a space.
        // The search id gets a keybind: prefix before the binding id.
        val detail = if (it.unbound) it.owner else "${it.owner} ${it.key}"
        SettingsSearchItem(it.name, detail, it.category, "keybind:${it.id}", it.name)
    }

    @Composable
    override fun Page(category: SettingsCategory, parent: () -> C_85740840?) {
        when (category) {
            SettingsCategory.Controls -> ControlsPage()
            // The remembered lambda lets the skin page re-read the platform's sections whenever it
            // calls it, rather than receiving a fixed list.
            SettingsCategory.Skin -> SkinSettingsPage(remember { { InputSettingsPlatform.skinSections() } })
            SettingsCategory.Accessibility -> AccessibilityPage(parent)
            SettingsCategory.Language -> LanguagePage()
            else -> Unit
        }
    }
}
