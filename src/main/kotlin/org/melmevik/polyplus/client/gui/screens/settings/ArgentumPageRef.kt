/*
 * Identifies one host page by id, display text, icon and owner, so a settings entry can be built
 * from it.
 */
package org.melmevik.polyplus.client.gui.screens.settings

class ArgentumPageRef(
    val id: String,
    val label: String,
    val icon: String,
    val owner: SettingsOwner,
)
