/*
 * The two kinds a WorldRule can declare: Toggle or Number.
 */
package org.melmevik.polyplus.client.gui.screens.world

enum class WorldRuleKind {
    Toggle, Number
}
