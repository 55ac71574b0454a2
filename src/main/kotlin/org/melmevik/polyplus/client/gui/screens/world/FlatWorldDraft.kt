/*
 * Editing contract for a superflat draft, where layer indexes count from the top, as in layers.
 */
package org.melmevik.polyplus.client.gui.screens.world

internal interface FlatWorldDraft {
    val layers: List<FlatLayer>
    val biome: String
    val code: String
    val presets: List<FlatPreset>

    fun removeLayer(index: Int)

    fun usePreset(code: String)

    fun done()

    fun cancel()

    fun useVanilla()
}
