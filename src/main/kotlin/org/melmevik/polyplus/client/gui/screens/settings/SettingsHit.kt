/*
 * One search result made of a node, the tab it matched and an optional item, from which label,
 * path and icon are derived on each read.
 */
package org.melmevik.polyplus.client.gui.screens.settings

class SettingsHit(
    val node: SettingsNode,
    val tab: SettingsTab,
    val item: SettingsSearchItem?,
) {
    val label
        get() = item?.label ?: if (node.tabs.size > 1) tab.label else node.entry.label

    val path: String
        get() {
            val page = if (node.tabs.size > 1) "${node.entry.label} › ${tab.label}"
            else node.entry.label
            // A section equal to the label, ignoring case, is dropped so the path doesn't repeat
            // it.
            val section = item?.section
                ?.takeIf { it.isNotBlank() && !it.equals(label, ignoreCase = true) }
            return when {
                item == null -> if (node.tabs.size > 1) node.entry.label else node.entry.group.title
                section != null -> "$page › $section"
                else -> page
            }
        }

    val icon get() = node.entry.icon
}
