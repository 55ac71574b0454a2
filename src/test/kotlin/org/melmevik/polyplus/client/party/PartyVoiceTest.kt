package org.melmevik.polyplus.client.party

import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusConfig

/** Party voice joins only where it is available (Epic Online Services must start, which it can't here without the relay); its HUD, registered at start, follows. */
class PartyVoiceTest {
    @Test
    fun `where voice isn't available joining neither opens the notice nor enters voice, and in the menu the HUD shows only the editor sample rows`() {
        SignedInBackend("Alex").use {
            val noticeAccepted = PolyPlusConfig.voiceNoticeAccepted
            val hud = HudManager.huds.filterIsInstance<PartyVoiceHud>().single()
            try {
                PolyPlusConfig.voiceNoticeAccepted = false
                // The party session's reset, queued when an earlier connection closed, runs first.
                Minecraft.getInstance().tick()
                runBlocking { PartyRepository.create().join() }
                assertTrue(PolyPlusConfig.voiceEnabled)
                assertFalse(PartyVoiceSettings.voiceAvailable())
                PartyVoice.join()
                assertFalse(PartyVoice.ui.value.noticeOpen)
                PolyPlusConfig.voiceNoticeAccepted = true
                PartyVoice.join()
                assertFalse(PartyVoice.ui.value.inVoice)

                hud.update()
                assertFalse(hud.shouldShow(), "in the menu the HUD stays hidden")
                HudManager.isEditing = true
                hud.update()
                assertTrue(hud.shouldShow(), "the editor shows sample rows")
            } finally {
                HudManager.isEditing = false
                PartyVoice.leave()
                PartyRepository.reset()
                PolyPlusConfig.voiceNoticeAccepted = noticeAccepted
            }
        }
    }
}
