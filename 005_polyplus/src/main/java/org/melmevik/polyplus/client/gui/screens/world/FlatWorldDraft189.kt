/*
 * Wraps the flat-world settings of a C_16162222 screen as an editable draft. Getters read a
 * settings object parsed from the screen's string, mutations change or replace it and then bump a
 * Compose int state, and done, cancel and useVanilla hand control back to another screen. Only
 * done writes the draft's string form to the parent, and presets are built once.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.runtime.mutableIntStateOf

import net.minecraft.unmapped.C_16162222
import net.minecraft.unmapped.C_48996137
import net.minecraft.unmapped.C_53524147
import net.minecraft.unmapped.C_67471158
import net.minecraft.unmapped.C_88708284
import net.minecraft.unmapped.C_90716798
import net.minecraft.unmapped.C_97448347
import net.minecraft.unmapped.C_98888256

import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldLegacyFlatAccessor
import org.melmevik.polyplus.mixin.client.access.WorldLegacyFlatPresetAccessor
import org.melmevik.polyplus.mixin.client.access.WorldLegacyFlatPresetsAccessor

/**
 * Flat world draft backed by the settings of a [C_16162222] screen.
 */
class FlatWorldDraft189(private val screen: C_16162222) : FlatWorldDraft {

    private val parent: C_90716798 = (screen as WorldLegacyFlatAccessor).polyplusParent()

    /**
     * Every getter reads this counter, so Compose records it as a dependency, and each mutation
     * increments it so those readers recompose, because the settings object itself is not
     * observable.
     */
    private val tick = mutableIntStateOf(0)
    private var settings: C_48996137 = C_48996137.m_67695094(screen.m_71019637())

    private inline fun <T> read(block: () -> T): T {
        tick.intValue
        return block()
    }

    override val layers: List<FlatLayer>
        get() = read {
            // The stored layers are reversed, so index 0 here is the last stored layer, and
            // removeLayer maps indices back through the same reversal.
            settings.m_13570253().asReversed().map { layer(it) }
        }

    override val biome: String
        get() = read { biomeName(settings.m_70627505()) }

    override val code: String
        get() = read { settings.toString() }

    /**
     * Presets are built lazily on first access and, unlike the getters, are not keyed to tick, so
     * later edits never rebuild them.
     */
    override val presets: List<FlatPreset> by lazy {
        WorldLegacyFlatPresetsAccessor.polyplusPresets().map { entry ->
            val preset = entry as WorldLegacyFlatPresetAccessor
            val parsed = C_48996137.m_67695094(preset.polyplusLayers())
            FlatPreset(
                name = preset.polyplusName(),
                item = itemId(preset.polyplusItem()),
                biome = biomeName(parsed.m_70627505()),
                code = parsed.toString(),
            )
        }
    }

    private fun layer(layer: C_67471158): FlatLayer {
        val state = layer.m_28683037()
        val block = state.m_41958956()
        val own = C_98888256.m_11873116(block)
        var item = own
        if (item == null) {
            // Blocks without their own item borrow a matching item for the icon.
            item = when {
                block == C_53524147.f_21368115 || block == C_53524147.f_05793737 -> C_97448347.f_13410684
                block == C_53524147.f_01150505 || block == C_53524147.f_64157935 -> C_97448347.f_22154089
                else -> null
            }
        }

        // Air gets a fixed label, a block with its own item takes that item's name for a stack of
        // one, and any other block uses its own name.
        val name = when {
            block == C_53524147.f_11276734 -> "Air"
            own != null -> own.m_73730785(C_88708284(own, 1, block.m_14593609(state)))
            else -> block.m_72526337()
        }
        return FlatLayer(itemId(item), name, layer.m_83706091())
    }

    override fun removeLayer(index: Int) {
        val all = settings.m_13570253()
        // This converts a displayed index to a stored one: with 4 layers, index 0 becomes 3, and
        // an out-of-range index returns with nothing changed.
        val toRemove = all.size - 1 - index
        if (toRemove !in all.indices) return
        all.removeAt(toRemove)
        settings.m_77709575()
        tick.intValue += 1
    }

    override fun usePreset(code: String) {
        settings = C_48996137.m_67695094(code)
        tick.intValue += 1
    }

    override fun done() {
        // The settings are written to the parent before switching screens, while cancel switches
        // without writing.
        parent.f_98569724 = settings.toString()
        ClientPlatform.setScreen(parent)
    }

    override fun cancel() {
        ClientPlatform.setScreen(parent)
    }

    override fun useVanilla() {
        screen.m_77554517(settings.toString())
        WorldRoutes.openVanilla(screen)
    }
}
