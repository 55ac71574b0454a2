package org.melmevik.polyplus.client.gui

/** One theme toggle: its icon, its label and the action it runs. */
class ThemeToggle(
    val icon: String,
    val label: String,
    val toggle: () -> Unit,
)
