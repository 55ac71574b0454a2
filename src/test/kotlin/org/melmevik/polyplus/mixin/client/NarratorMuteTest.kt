/*
 * Checks MixinGameNarrator's two handlers. The status handler turns the narrator off only when
 * disableNarratorWhileMuted is on and either the master or the voice volume is zero. The
 * failure-dialog handler cancels the game's check. The setting and both volumes are reset in
 * finally.
 */
package org.melmevik.polyplus.mixin.client

import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.NarratorStatus
import net.minecraft.sounds.SoundSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusConfig
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class NarratorMuteTest {
    private val mixin = MixinGameNarrator()

    /**
     * Calls the handler with the status the game would use and returns the one it hands back.
     */
    private fun status(original: NarratorStatus): Any =
        MixinGameNarrator::class.java.getDeclaredMethod("polyplus\$offWhileMuted", NarratorStatus::class.java)
            .apply { isAccessible = true }.invoke(mixin, original)

    @Test
    fun `with the setting on, a muted master or voice volume turns the narrator off`() {
        val options = (if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()).options
        try {
            options.setSoundSourceVolume(SoundSource.VOICE, 0f)
            // The setting is still off, so a muted voice volume changes nothing.
            assertEquals(NarratorStatus.ALL, status(NarratorStatus.ALL))
            PolyPlusConfig.disableNarratorWhileMuted = true
            assertEquals(NarratorStatus.OFF, status(NarratorStatus.ALL))
            options.setSoundSourceVolume(SoundSource.VOICE, 0.5f)
            // With voice back at 0.5, the status passes through unchanged.
            assertEquals(NarratorStatus.CHAT, status(NarratorStatus.CHAT))
            options.setSoundSourceVolume(SoundSource.MASTER, 0f)
            // A muted master volume is enough on its own.
            assertEquals(NarratorStatus.OFF, status(NarratorStatus.CHAT))
        } finally {
            PolyPlusConfig.disableNarratorWhileMuted = false
            // Both volumes go back to 1, not to whatever they were before.
            options.setSoundSourceVolume(SoundSource.MASTER, 1f)
            options.setSoundSourceVolume(SoundSource.VOICE, 1f)
        }
        // Vanilla's failure check never runs, whether or not the key toggled it.
        val ci = CallbackInfo("checkStatus", true)
        // The handler is called here with false for the toggle flag.
        MixinGameNarrator::class.java.getDeclaredMethod("polyplus\$skipNarratorFailureDialog", Boolean::class.java, CallbackInfo::class.java)
            .apply { isAccessible = true }.invoke(mixin, false, ci)
        assertTrue(ci.isCancelled)
    }
}
