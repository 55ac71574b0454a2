/*
 * Drives the join-leave and mute voice actions through the controller path while party voice
 * cannot start. Bound to X and Y, each press is a button held for one tick and released for the
 * next. Joining must neither enter voice nor show the "Joined party voice" notification, and mute
 * must stay off while not in voice. Button bindings, held buttons and the two voice config flags
 * are restored in finally.
 */
package org.melmevik.polyplus.client.party

import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.melmevik.compose.host.controller.ControllerAction
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusConfig

/** The voice actions PolyPlusControllers registers at start, where party voice isn't available (Epic Online Services can't start without the relay). */
class VoiceKeysTest {
    @Test
    fun `pressed on a controller, the join-leave voice action neither enters voice nor says it joined, and the mute action waits for voice`() {
        SignedInBackend("Alex").use {
            val minecraft = Minecraft.getInstance()
            // Registered under the voice action ids with no button, then bound for the test.
            val joinLeave = Controllers.register("polyplus:join_leave_voice", "", ControllerButton.NONE, "")
            val mute = Controllers.register("polyplus:toggle_mute", "", ControllerButton.NONE, "")
            val noticeAccepted = PolyPlusConfig.voiceNoticeAccepted
            val autoJoin = PolyPlusConfig.voiceAutoJoin
            // Holding the button over one tick and releasing it over the next makes a single
            // press.
            fun press(action: ControllerAction) {
                Controllers.held += action.button
                minecraft.tick()
                Controllers.held -= action.button
                minecraft.tick()
            }
            try {
                joinLeave.button = ControllerButton.X
                mute.button = ControllerButton.Y
                PolyPlusConfig.voiceNoticeAccepted = true
                // Auto-join is turned off for the test and restored afterwards.
                PolyPlusConfig.voiceAutoJoin = false
                // This tick runs the party session's reset queued by an earlier closed connection,
                // before the party is created.
                minecraft.tick()
                runBlocking { PartyRepository.create().join() }
                press(joinLeave)
                assertFalse(PartyVoice.ui.value.inVoice)
                // No join notification may appear when voice could not be entered.
                assertFalse(Notifications.shown.any { it.message == "Joined party voice" })
                press(mute)
                // Outside voice, the mute action leaves mute off.
                assertFalse(PartyVoice.ui.value.muted)
            } finally {
                joinLeave.button = ControllerButton.NONE
                mute.button = ControllerButton.NONE
                // No button may stay held into later tests.
                Controllers.held.clear()
                PartyVoice.leave()
                PartyRepository.reset()
                PolyPlusConfig.voiceNoticeAccepted = noticeAccepted
                PolyPlusConfig.voiceAutoJoin = autoJoin
            }
        }
    }
}
