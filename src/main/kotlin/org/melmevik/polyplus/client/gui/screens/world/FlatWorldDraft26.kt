/*
 * Backs the superflat editor with one Compose-observed settings value taken from the wrapped
 * screen. Layers, biome and code are getters recomputed from that value on every read, so each
 * edit only has to reassign it. Presets are filtered and encoded lazily on first use, and their
 * encodings let usePreset match a pasted code to a known preset. Edits stay in this draft until
 * done hands them to the screen's apply consumer, or useVanilla writes them back into the screen
 * before switching to it.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.minecraft.class_1792
import net.minecraft.class_1802
import net.minecraft.class_2246
import net.minecraft.class_2680
import net.minecraft.class_3232
import net.minecraft.class_413
import net.minecraft.class_430
import net.minecraft.class_525
import net.minecraft.class_7088
import net.minecraft.class_7142
import net.minecraft.class_7923
import net.minecraft.class_7924
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldFlatScreenAccessor

internal class FlatWorldDraft26(
    private val screen: class_413,
) : FlatWorldDraft {
    /**
     * The cast throws ClassCastException unless the screen implements the accessor interface.
     */
    private val access = screen as WorldFlatScreenAccessor
    private val parent: class_525 = access.polyplusParent()
    private val registries = parent.method_48657().method_48728().method_45689()
    private val features = parent.method_48657().method_48728().comp_1030().comp_1011()
    /**
     * Compose state: reassigning it recomposes anything that read layers, biome or code.
     */
    private var settings by mutableStateOf(screen.method_29055())

    private val visible by lazy {
        registries.method_30530(class_7924.field_41242)
            .method_40286(class_7088.field_37402)
            .filter { ref ->
                val preset = ref.comp_349() as class_7142
                // A preset stays visible only when the block of every one of its layers passes
                // method_45382 with features.
                preset.comp_560().method_14327().all { it.method_14286().method_26204().method_45382(features) }
            }
    }

    /**
     * Maps each visible preset's encoded code to its settings; if two presets encode the same,
     * associateBy keeps the later one.
     */
    private val presetSettings by lazy {
        visible.map { (it.comp_349() as class_7142).comp_560() }
            .associateBy(::encode)
    }

    override val presets by lazy {
        visible.map { ref ->
            val preset = ref.comp_349() as class_7142
            FlatPreset(
                name = ref.method_40230()
                    .map { keyName(it, "flat_world_preset") }
                    .orElse(class_430.field_37908.string),
                item = class_7923.field_41178.method_10221(preset.comp_559().comp_349()).toString(),
                biome = biomeName(preset.comp_560()),
                code = encode(preset.comp_560()),
            )
        }
    }
    
    // Shown top layer first, so the stored bottom-up order is reversed.
    override val layers: List<FlatLayer>
        get() = settings.method_14327().asReversed().map { layer(it.method_14286(), it.method_14289()) }

    override val biome: String
        get() = biomeName(settings)

    override val code: String
        get() = encode(settings)

    private fun layer(state: class_2680, height: Int): FlatLayer {
        // Fluid blocks have no item of their own, so their buckets stand in for them.
        val item: class_1792 = when {
            // The block's own item wins whenever it is not field_8162, so the fluid checks below
            // only run otherwise.
            state.method_26204().method_8389() != class_1802.field_8162 -> state.method_26204().method_8389()
            state.method_27852(class_2246.field_10382) -> class_1802.field_8705
            state.method_27852(class_2246.field_10164) -> class_1802.field_8187
            else -> class_1802.field_8162
        }
        return FlatLayer(
            item = class_7923.field_41178.method_10221(item).toString(),
            name = state.method_26204().method_9518().string,
            height = height,
        )
    }

    private fun biomeName(source: class_3232): String =
        source.method_14326().method_40230()
            .map { keyName(it, "biome") }
            .orElse("Unknown")

    /**
     * Joins each stored layer's string form with commas, bottom first, then appends ';' and the
     * biome key id; layers A and B with biome key X give "A,B;X", and with no key only "A,B" is
     * returned.
     */
    private fun encode(source: class_3232): String {
        val layers = source.method_14327().joinToString(",")
        val biome = source.method_14326().method_40230()
            .map { keyId(it) }
            .orElse(null)
            ?: return layers
        return "$layers;$biome"
    }

    override fun removeLayer(index: Int) {
        val current = settings
        val layers = current.method_14327().toMutableList()
        // The index counts from the top, the stored list from the bottom.
        val layerIndex = layers.size - 1 - index
        if (layerIndex !in layers.indices) return
        layers.removeAt(layerIndex)
        // A new settings object is built from the shortened list, keeping the other two values,
        // and method_14330 runs on it before assignment, so observers never see it before that
        // call.
        settings = current.method_46727(layers, current.method_41139(), current.method_14326()).also {
            it.method_14330()
        }
    }

    override fun usePreset(code: String) {
        val blockLookup = registries.method_30530(class_7924.field_41254).method_45919(features)
        val biomeLookup = registries.method_30530(class_7924.field_41236)
        val structureLookup = registries.method_30530(class_7924.field_41248)
        val featureLookup = registries.method_30530(class_7924.field_41245)
        // A code matching a visible preset's encoding is parsed over that preset's settings; any
        // other code is parsed over the current settings.
        val base = presetSettings[code] ?: settings
        settings = class_430.method_29060(blockLookup, biomeLookup, structureLookup, featureLookup, code, base)
    }

    override fun done() {
        // Settings go to the apply consumer before the switch, so the parent is reopened after
        // they are handed over.
        access.polyplusApplySettings().accept(settings)
        ClientPlatform.setScreen(parent)
    }

    override fun cancel() {
        // Never calls the apply consumer, so this draft's settings are not passed on.
        ClientPlatform.setScreen(parent)
    }

    override fun useVanilla() {
        // The draft's settings are written into the screen first, so the screen opened next starts
        // from these edits.
        screen.method_29054(settings)
        WorldRoutes.openVanilla(screen)
    }
}
