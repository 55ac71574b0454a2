package org.melmevik.polyplus.client.gui

/**
 * A selectable UI style. [style] is the numeric setting value, shown with [label] and [caption]; [glass] marks the glass styles.
 */
private class UiStyleOption(val style: Int, val label: String, val caption: String, val glass: Boolean)
