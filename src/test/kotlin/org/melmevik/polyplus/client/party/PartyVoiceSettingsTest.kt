/*
 * Checks that PartyVoiceSettings keeps per-member volumes and mutes, and the input mode, in
 * PolyPlusConfig. Member ids are matched without regard to case. A volume of 3 is clamped to 2,
 * and setting the default of 1 removes the stored entry. The three config values are saved first
 * and restored and saved in finally, so the test leaves the config file as it was.
 */
package org.melmevik.polyplus.client.party

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusConfig

/** The voice settings the voice pane sets: per-member volume and mute, the input mode, kept in PolyPlusConfig. */
class PartyVoiceSettingsTest {
    @Test
    fun `a member's volume is clamped and kept unless it is the default, a mute toggles, and push-to-talk is an input mode`() {
        val volumes = PolyPlusConfig.voiceMemberVolumes
        val mutes = PolyPlusConfig.voiceMemberMutes
        val mode = PolyPlusConfig.voiceInputMode
        // An upper-case UUID, so the lower-case lookups below show that ids are matched without
        // regard to case.
        val bea = "7C9F1E2A-0000-4000-8000-00000000000B"
        try {
            PartyVoiceSettings.setVolume(bea, 3f)
            // 3 is clamped to 2.
            assertEquals(2f, PartyVoiceSettings.volumeOf(bea.lowercase()))
            // The entry is kept as "lowercase-id=2.0".
            assertTrue(bea.lowercase() + "=2.0" in PolyPlusConfig.voiceMemberVolumes)
            PartyVoiceSettings.setVolume(bea, 1f)
            // The default volume 1 removes the member's entry.
            assertFalse(bea.lowercase() in PolyPlusConfig.voiceMemberVolumes)

            PartyVoiceSettings.toggleMute(bea)
            assertTrue(PartyVoiceSettings.isMuted(bea))
            PartyVoiceSettings.toggleMute(bea)
            assertFalse(PartyVoiceSettings.isMuted(bea))

            PartyVoiceSettings.setInputMode(VoiceInputMode.PUSH_TO_TALK)
            // Push-to-talk is one input mode, and push-to-mute is off while it is set.
            assertTrue(PartyVoiceSettings.pushToTalk())
            assertFalse(PartyVoiceSettings.pushToMute())
        } finally {
            PolyPlusConfig.voiceMemberVolumes = volumes
            PolyPlusConfig.voiceMemberMutes = mutes
            PolyPlusConfig.voiceInputMode = mode
            PolyPlusConfig.save()
        }
    }
}
