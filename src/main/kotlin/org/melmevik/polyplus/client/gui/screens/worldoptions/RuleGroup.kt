package org.melmevik.polyplus.client.gui.screens.worldoptions

/** Rules grouped under a category title. */
internal class RuleGroup(val title: String, val rules: List<RuleEntry>)
