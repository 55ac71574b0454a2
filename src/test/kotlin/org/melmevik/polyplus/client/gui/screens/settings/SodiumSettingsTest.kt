/*
 * Covers the bridges that put a mod's own options in place of the Video settings. Each test
 * installs a Sodium config, and in one case Argentum pages too, with their options backed by local
 * variables. It then registers the fake mods with the Fabric loader and the bridges with
 * SettingsPages, clicks through, and checks the variables. The config objects exist before
 * register is called, so the pages are built from them. The last test instead installs Sodium
 * through the compat helpers and rereads SettingsPlatform so the bridge sees it. Each finally
 * block clears the static config and pages it set and removes the fake mods again.
 */
package org.melmevik.polyplus.client.gui.screens.settings

import dev.rdh.argentum.impl.gui.ArgentumOptionPages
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
import org.embeddedt.embeddium.impl.gui.framework.TextComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.compat.install
import org.melmevik.polyplus.compat.readAgain
import org.melmevik.polyplus.compat.uninstall
import org.taumc.celeritas.api.options.OptionIdentifier
import org.taumc.celeritas.api.options.control.TickBoxControl
import org.taumc.celeritas.api.options.structure.Option
import org.taumc.celeritas.api.options.structure.OptionFlag
import org.taumc.celeritas.api.options.structure.OptionStorage

/** With Sodium installed, its page takes the Video settings' place; an option changed there reaches Sodium on Apply. */
class SodiumSettingsTest {
    @Test
    fun `Sodium's page stands in the Video settings and Apply hands the change to Sodium`() {
        client()
        val loader = FabricLoader.getInstance()
        var vsync = true
        // The framerate option is listed but never clicked, so only VSync's setter is expected to
        // run.
        var fps = 60
        ConfigManager.CONFIG = Config(listOf(ModOptions("sodium", "Sodium", listOf(OptionPage(Component.literal("General"), listOf(
            OptionGroup(Component.literal("Display"), listOf(
                BooleanOption("sodium:general.vsync", Component.literal("VSync"), { vsync }, { vsync = it }),
                IntegerOption("sodium:general.fps", Component.literal("Max Framerate"), SteppedValidator(10, 260, 10), { fps }, { fps = it }),
            )),
        ))))))
        loader.addMod(ModContainer(ModMetadata("sodium", "Sodium", "0.6.0")))
        try {
            // Registering comes after the config and the mod exist, so the bridge builds its page
            // from them.
            SodiumSettingsPages.register()
            clickVSyncAndApply()
            // Apply handed the change to Sodium's setter.
            assertFalse(vsync, "VSync still on in Sodium")
        } finally {
            ConfigManager.CONFIG = null
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("sodium")
        }
    }

    /** The pages say changes apply when Video is left; moving to Sound applies Sodium's and saves Argentum's. */
    @Test
    fun `VSync changed on Sodium's and Argentum's pages is applied when Video is left`() {
        client()
        val loader = FabricLoader.getInstance()
        var sodiumVsync = true
        var argentumVsync = true
        val saves = mutableListOf<Set<OptionFlag>>()
        ConfigManager.CONFIG = Config(listOf(ModOptions("sodium", "Sodium", listOf(OptionPage(Component.literal("Rendering"), listOf(
            OptionGroup(Component.literal("Display"), listOf(BooleanOption("sodium:general.vsync", Component.literal("VSync"), { sodiumVsync }, { sodiumVsync = it }))),
        ))))))
        ArgentumOptionPages.pages = listOf(org.taumc.celeritas.api.options.structure.OptionPage(OptionIdentifier("argentum", "general"), TextComponent.Literal("Performance"), listOf(
            org.taumc.celeritas.api.options.structure.OptionGroup(listOf(Option(OptionIdentifier("argentum", "vsync"), TextComponent.Literal("VSync"), TickBoxControl(), OptionStorage { saves += it }, { argentumVsync }, { argentumVsync = it }))),
        )))
        loader.addMod(ModContainer(ModMetadata("sodium", "Sodium", "0.6.0")))
        loader.addMod(ModContainer(ModMetadata("argentum", "Argentum", "1.0.0")))
        try {
            // Drops the pages Argentum's bridge kept from another test's settings.
            ArgentumSettingsPages.opened(SettingsCategory.Video.entryId)
            SodiumSettingsPages.register()
            // With both bridges registered, Sodium's Rendering tab and Argentum's Performance tab
            // sit under Video together.
            ArgentumSettingsPages.register()
            drawn({ SettingsBody({ TitleScreen() }) }) {
                click("Video")
                // Each VSync click toggles the option on the tab just opened: first Sodium's, then
                // Argentum's.
                click("Rendering")
                click("VSync")
                click("Performance")
                click("VSync")
                // Moving to Sound leaves Video, which must apply both pending changes without any
                // Apply click.
                click("Sound")
            }
            assertFalse(sodiumVsync, "VSync still on in Sodium")
            assertFalse(argentumVsync, "VSync still on in Argentum")
            // Argentum's storage saved once for the whole move, not once per change.
            assertEquals(1, saves.size)
        } finally {
            ConfigManager.CONFIG = null
            ArgentumOptionPages.pages = emptyList()
            // Reading Video again with no pages makes the bridge drop its copy; the next line
            // removes the Argentum extension from SettingsPages so later page lists lack it.
            ArgentumSettingsPages.opened(SettingsCategory.Video.entryId)
            (SettingsPages::class.java.getDeclaredField("extensions").apply { isAccessible = true }.get(SettingsPages) as MutableList<*>).remove(ArgentumSettingsPages)
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).apply { remove("sodium"); remove("argentum") }
        }
    }

    /** With Sodium installed and no config handed in, Video's button opens Sodium's own screen, not the game's. */
    @Test
    fun `Open video settings opens Sodium's own screen when its options can't be read`() {
        val minecraft = client()
        // Sodium counts as installed but no config is handed in, so its options can't be read.
        install("sodium")
        // SettingsPlatform rereads whether Sodium is present.
        readAgain(SettingsPlatform, "sodium")
        try {
            drawn({ SettingsBody({ TitleScreen() }) }) {
                click("Video")
                // With no options to show inline, Video offers this button, which opens the mod's
                // own screen.
                click("Open video settings")
            }
            assertTrue(minecraft.screen is net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen, "opened: ${minecraft.screen}")
        } finally {
            minecraft.setScreen(null)
            uninstall("sodium")
            // Reread after uninstalling so later tests no longer see Sodium.
            readAgain(SettingsPlatform, "sodium")
        }
    }
}

/** Opens the Video settings' first page (a mod's "General" page stands there once registered), clicks VSync, then Apply. */
internal fun clickVSyncAndApply() {
    // Finds the Video node and takes its first tab; the label check next fails if no mod page
    // stands there.
    val page = SettingsPages.nodes(builtInEntries(), trailingEntries()).first { it.id == SettingsCategory.Video.entryId }.tabs.first()
    assertEquals("General", page.label)
    drawn({ page.provider!!.Page(page.entry) { TitleScreen() } }) {
        click("VSync")
        click("Apply")
    }
}
