package org.melmevik.polyplus.client.gui.screens.worldoptions

/**
 * A single game rule. Boolean rules carry [bool] = true and a range of 0..1; integer rules carry
 * the full int range. [categoryOrder] orders rules by [category].
 */
internal class RuleEntry(
    val id: String,
    val label: String,
    val category: String,
    val categoryOrder: Int,
    val bool: Boolean,
    val value: Any,
    val min: Int,
    val max: Int,
)
