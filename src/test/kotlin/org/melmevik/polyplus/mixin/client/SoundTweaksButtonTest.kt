package org.melmevik.polyplus.mixin.client

import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.minecraft.client.gui.components.Button
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.internal.ui.compose.impls.OneConfigUIScreen
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.mixin.fieldValue
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** ST5: with SoundTweaks installed, the legacy sound options gain a SoundTweaks button, named in words, that opens its OneConfig page. */
class SoundTweaksButtonTest {
    @Test
    fun `the SoundTweaks button shows its name and opens SoundTweaks's config page`() {
        val game = client()
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("soundtweaks", "SoundTweaks", "1.0.0")))
        val screen = object : MixinSoundsScreen() {}
        try {
            screen.init(game, 320, 240)
            screen.handler("polyplus\$addSoundTweaksButton", CallbackInfo("m_41805697", false))
            val button = (screen.fieldValue("f_78519977") as List<*>).filterIsInstance<Button>().single { it.f_92999450 == 1347179861 }
            assertEquals("SoundTweaks...", button.message.string)
            screen.handler("polyplus\$openSoundTweaks", button, CallbackInfo("m_30778170", false))
            assertEquals("oneconfig:config/soundtweaks.json", (game.screen as OneConfigUIScreen).page?.id)
        } finally {
            game.setScreen(null)
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("soundtweaks")
        }
    }
}
