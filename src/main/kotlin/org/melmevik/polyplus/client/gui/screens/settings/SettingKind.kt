package org.melmevik.polyplus.client.gui.screens.settings

import kotlin.ranges.ClosedFloatingPointRange

/**
 * What kind of control a [SettingRow] renders.
 */
sealed interface SettingKind {
    /** An on/off switch. */
    class Toggle(
        val on: Boolean,
        val set: (Boolean) -> Unit,
    ) : SettingKind

    /** A single-select choice between [options]. */
    class Choice(
        val options: List<String>,
        val selected: Int,
        val select: (Int) -> Unit,
    ) : SettingKind

    /**
     * A slider over [range] bound to [value], moving in steps of [step].
     * [text] turns a value into its display text.
     */
    class Range(
        val value: Float,
        val range: ClosedFloatingPointRange<Float>,
        val step: Float,
        val live: Boolean,
        val text: (Float) -> String,
        val set: (Float) -> Unit,
    ) : SettingKind
}
