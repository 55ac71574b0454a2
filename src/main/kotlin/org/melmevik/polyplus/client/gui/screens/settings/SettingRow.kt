package org.melmevik.polyplus.client.gui.screens.settings

/**
 * One configurable entry: a [label], optional [hint], and the control described
 * by its [kind].
 *
 * Stateless: [kind]'s fields and lambdas belong to the owning screen.
 */
class SettingRow(
    /** Key identifying this row. */
    val key: String,
    val label: String,
    val hint: String?,
    val kind: SettingKind,
    val enabled: Boolean = true,
    val wide: Boolean = false,
    val reset: SettingReset? = null,
)
