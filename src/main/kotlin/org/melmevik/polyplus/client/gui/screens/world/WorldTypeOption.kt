/*
 * Identifier and display label pair; equality and hashing use both fields.
 */
package org.melmevik.polyplus.client.gui.screens.world

data class WorldTypeOption(val id: String, val label: String)
