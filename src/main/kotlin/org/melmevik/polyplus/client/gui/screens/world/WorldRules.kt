/*
 * Contract for a rule set whose values are read, checked and set as strings, then committed
 * through apply.
 */
package org.melmevik.polyplus.client.gui.screens.world

interface WorldRules {
    val rules: List<WorldRule>
    fun value(rule: WorldRule): String
    fun accepts(rule: WorldRule, value: String): Boolean
    fun set(rule: WorldRule, value: String): Boolean
    fun apply()
}
