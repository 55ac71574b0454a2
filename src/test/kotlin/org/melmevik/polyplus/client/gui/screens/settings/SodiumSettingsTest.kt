package org.melmevik.polyplus.client.gui.screens.settings

import net.caffeinemc.mods.sodium.api.config.option.SteppedValidator
import net.caffeinemc.mods.sodium.client.config.ConfigManager
import net.caffeinemc.mods.sodium.client.config.structure.BooleanOption
import net.caffeinemc.mods.sodium.client.config.structure.Config
import net.caffeinemc.mods.sodium.client.config.structure.IntegerOption
import net.caffeinemc.mods.sodium.client.config.structure.ModOptions
import net.caffeinemc.mods.sodium.client.config.structure.OptionGroup
import net.caffeinemc.mods.sodium.client.config.structure.OptionPage
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn

/** ST3: with Sodium installed, its page takes the Video settings' place; an option changed there reaches Sodium on Apply. */
class SodiumSettingsTest {
    @Test
    fun `Sodium's page stands in the Video settings and Apply hands the change to Sodium`() {
        client()
        val loader = FabricLoader.getInstance()
        var vsync = true
        var fps = 60
        ConfigManager.CONFIG = Config(listOf(ModOptions("sodium", "Sodium", listOf(OptionPage(Component.literal("General"), listOf(
            OptionGroup(Component.literal("Display"), listOf(
                BooleanOption("sodium:general.vsync", Component.literal("VSync"), { vsync }, { vsync = it }),
                IntegerOption("sodium:general.fps", Component.literal("Max Framerate"), SteppedValidator(10, 260, 10), { fps }, { fps = it }),
            )),
        ))))))
        loader.addMod(ModContainer(ModMetadata("sodium", "Sodium", "0.6.0")))
        try {
            SodiumSettingsPages.register()
            clickVSyncAndApply()
            assertFalse(vsync, "VSync still on in Sodium")
        } finally {
            ConfigManager.CONFIG = null
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("sodium")
        }
    }
}

/** Opens the Video settings' first page (a mod's "General" page stands there once registered), clicks VSync, then Apply. */
internal fun clickVSyncAndApply() {
    val page = SettingsPages.nodes(builtInEntries(), trailingEntries()).first { it.id == SettingsCategory.Video.entryId }.tabs.first()
    assertEquals("General", page.label)
    drawn({ page.provider!!.Page(page.entry) { TitleScreen() } }) {
        click("VSync")
        click("Apply")
    }
}
