/*
 * Installs one Argentum option page holding a single VSync tick box. A local variable backs the
 * tick box, and an OptionStorage records each save. The test then adds the mod to the Fabric
 * loader and registers the bridge, so the page becomes the Video settings' first tab. The shared
 * clickVSyncAndApply helper toggles the option and applies it, and the assertions check that the
 * setter ran and that exactly one save happened. Cleanup empties the pages, reopens Video so the
 * bridge drops its copy, and removes the mod from the loader's private mods map by reflection.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import dev.rdh.argentum.impl.gui.ArgentumOptionPages
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import org.embeddedt.embeddium.impl.gui.framework.TextComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.taumc.celeritas.api.options.OptionIdentifier
import org.taumc.celeritas.api.options.control.TickBoxControl
import org.taumc.celeritas.api.options.structure.Option
import org.taumc.celeritas.api.options.structure.OptionFlag
import org.taumc.celeritas.api.options.structure.OptionGroup
import org.taumc.celeritas.api.options.structure.OptionPage
import org.taumc.celeritas.api.options.structure.OptionStorage

/** With Argentum installed, its option pages take the Video settings' place; an option changed there is applied and saved on Apply. */
class ArgentumSettingsTest {
    @Test
    fun `Argentum's page stands in the Video settings and Apply saves the change`() {
        client()
        val loader = FabricLoader.getInstance()
        // It starts on, so one click turns it off; the option's getter and setter read and write
        // this variable.
        var vsync = true
        val saves = mutableListOf<Set<OptionFlag>>()
        // Every save hands its flag set here, so the list's size counts saves.
        val storage = OptionStorage { saves += it }
        ArgentumOptionPages.pages = listOf(OptionPage(OptionIdentifier("argentum", "general"), TextComponent.Literal("General"), listOf(
            OptionGroup(listOf(Option(OptionIdentifier("argentum", "vsync"), TextComponent.Literal("VSync"), TickBoxControl(), storage, { vsync }, { vsync = it }))),
        )))
        loader.addMod(ModContainer(ModMetadata("argentum", "Argentum", "1.0.0")))
        try {
            ArgentumSettingsPages.register()
            clickVSyncAndApply()
            assertFalse(vsync, "VSync still on in Argentum")
            // Exactly one save per Apply.
            assertEquals(1, saves.size)
        } finally {
            ArgentumOptionPages.pages = emptyList()
            // Opening the Video settings again reads Argentum's pages afresh: there are none now, so none stays.
            ArgentumSettingsPages.opened(SettingsCategory.Video.entryId)
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("argentum")
        }
    }
}
