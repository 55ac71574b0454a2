/*
 * Groups options items under one title, keeping their given order.
 */
package org.melmevik.polyplus.client.gui.screens.worldoptions

internal class OptionsSection(val title: String, val items: List<OptionsItem>)
