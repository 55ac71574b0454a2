package org.melmevik.polyplus.client.gui.widgets

/** A widget list together with the revision it was taken at. */
internal class PolledWidgets(
    val revision: Int,
    val widgets: List<ShellWidget>,
)
