/*
 * Models the entries an options section can list as a closed set of variants, each exposing a key;
 * Setting wraps a settings row, while the others carry their own label, data and callbacks.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

import org.melmevik.polyplus.client.gui.screens.settings.SettingRow

internal sealed interface OptionsItem {
    val key: String

    class Setting(val row: SettingRow) : OptionsItem {
        /**
         * Read from the row on each access, never stored.
         */
        override val key get() = row.key
    }

    class Action(
        override val key: String,
        val label: String,
        val button: String,
        val hint: String?,
        val enabled: Boolean,
        val onClick: () -> Unit,
    ) : OptionsItem

    /**
     * The number stays raw text; invalid is supplied by the caller, not checked here.
     */
    class Number(
        override val key: String,
        val label: String,
        val hint: String?,
        val value: String,
        val placeholder: String,
        val enabled: Boolean,
        val invalid: Boolean,
        val onChange: (String) -> Unit,
    ) : OptionsItem

    class Info(
        override val key: String,
        val label: String,
        val lines: List<String>,
    ) : OptionsItem

}
