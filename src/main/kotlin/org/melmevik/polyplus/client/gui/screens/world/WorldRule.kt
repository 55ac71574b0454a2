/*
 * Immutable rule entry: identifier, texts, category, kind and default string value.
 */
package org.melmevik.polyplus.client.gui.screens.world

class WorldRule(val id: String, val label: String, val description: String?, val category: String, val kind: WorldRuleKind, val defaultValue: String)
