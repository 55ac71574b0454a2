/*
 * Registers a soundtweaks mod container with the loader, opens the sound options screen with no
 * parent, clicks the button labelled SoundTweaks... and expects a OneConfig screen on the
 * soundtweaks page. In finally it closes the screen and takes the mod out again.
 */
package org.melmevik.polyplus.mixin.client

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.minecraft.client.gui.screens.options.SoundOptionsScreen
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.client.gui.screens.click
import org.melmevik.polyplus.client.gui.screens.client

/** With SoundTweaks installed, the legacy sound options gain a SoundTweaks button, named in words, that opens its OneConfig page. */
class SoundTweaksButtonTest {
    @Test
    fun `the sound options' SoundTweaks button opens SoundTweaks's config page`() {
        val game = client()
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("soundtweaks", "SoundTweaks", "1.0.0")))
        try {
            game.setScreen(SoundOptionsScreen(null, game.options))
            click(game.screen!!, "SoundTweaks...")
            assertEquals("oneconfig:config/soundtweaks.json", (game.screen as OneConfigUIScreen).page?.id)
        } finally {
            game.setScreen(null)
            // The loader's private mods map, keyed by mod id, is edited directly so later tests
            // run without SoundTweaks.
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("soundtweaks")
        }
    }
}
