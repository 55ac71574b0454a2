/*
 * Pairs a display label with a value of any type.
 */
package org.melmevik.polyplus.client.gui.gamesocial

internal class Choice<T>(val label: String, val value: T)
