package org.melmevik.polyplus.client.gui.screens.settings

/**
 * A per-row "reset this setting to its default" action.
 *
 * [atDefault] tells whether the value already is the default; [apply] restores
 * the default.
 */
class SettingReset(
    val atDefault: Boolean,
    val apply: () -> Unit,
)
