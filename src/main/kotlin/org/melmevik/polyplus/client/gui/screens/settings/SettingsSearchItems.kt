package org.melmevik.polyplus.client.gui.screens.settings

/**
 * The search items of [sections]' rows: each row by its label as the page draws it, matched on its hint
 * too, under its section's title, focused by its key (the key its control's focus target answers to).
 */
fun searchItems(sections: List<SettingSection>): List<SettingsSearchItem> =
    sections.flatMap { section -> section.rows.map { SettingsSearchItem(SettingsLabels.label(it.key, it.label), it.hint, section.title, focus = it.key) } }
