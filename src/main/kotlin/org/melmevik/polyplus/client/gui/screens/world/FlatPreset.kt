/*
 * Plain holder for one preset's name, item, biome and code.
 */
package org.melmevik.polyplus.client.gui.screens.world

internal class FlatPreset(
    val name: String,
    val item: String,
    val biome: String,
    val code: String,
)
