package org.melmevik.polyplus.client.party

import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusConfig
import org.melmevik.polyplus.client.network.http.responses.VoiceTransport

/** PV4: party voice, joined after its notice, runs on the party's client ticks (Parties.initialize); its HUD, registered at start, follows. */
class PartyVoiceTest {
    @Test
    fun `joining voice first shows the notice, then the tick starts peer-to-peer voice, and in the menu the HUD shows only the editor sample rows`() {
        SignedInBackend("Alex").use {
            val noticeAccepted = PolyPlusConfig.voiceNoticeAccepted
            val hud = HudManager.huds.filterIsInstance<PartyVoiceHud>().single()
            try {
                PolyPlusConfig.voiceNoticeAccepted = false
                // The party session's reset, queued when an earlier connection closed, runs first.
                Minecraft.getInstance().tick()
                runBlocking { PartyRepository.create().join() }
                PartyVoice.join()
                assertTrue(PartyVoice.ui.value.noticeOpen)
                assertFalse(PartyVoice.ui.value.inVoice)

                PartyVoice.acceptNotice()
                assertTrue(PartyVoice.ui.value.inVoice)
                Minecraft.getInstance().tick()
                assertEquals(VoiceTransport.P2p, PartyVoice.ui.value.transport)
                hud.update()
                assertFalse(hud.shouldShow(), "in the menu the HUD stays hidden")
                HudManager.isEditing = true
                hud.update()
                assertTrue(hud.shouldShow(), "the editor shows sample rows")

                PartyVoice.leave()
                assertNull(PartyVoice.ui.value.transport)
            } finally {
                HudManager.isEditing = false
                PartyVoice.leave()
                PartyRepository.reset()
                PolyPlusConfig.voiceNoticeAccepted = noticeAccepted
            }
        }
    }
}
