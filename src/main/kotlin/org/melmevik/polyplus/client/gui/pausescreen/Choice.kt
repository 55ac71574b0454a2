package org.melmevik.polyplus.client.gui.pausescreen

/** One option of a customize panel picker: the [value] it sets and the [label] it shows. */
internal class Choice(val value: Any, val label: String)
