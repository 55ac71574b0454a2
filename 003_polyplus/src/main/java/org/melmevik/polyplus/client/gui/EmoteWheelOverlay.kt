package org.melmevik.polyplus.client.gui

import kotlinx.coroutines.launch
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.CosmeticService
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.emotes.EmoteWheels

object EmoteWheelOverlay {
    private val logger: Logger = LogManager.getLogger("polyplus/emote-wheel")

    /**
     * Opens the emote wheel while its keybind is held; a chosen slot plays its emote and
     * scrolling cycles the active wheel. Returns whether the overlay was opened.
     */
    fun open(): Boolean {
        return WheelOverlay.open(
            WheelSession(
                { EmoteWheelKeybind.isHeld() },
                ::play,
                { step: Int -> EmoteWheels.cycle(step) },
                {
                    PolyplusGui(emoteWheelContent, setScreen = ::setScreen)
                },
            )
        )
    }

    private fun play(slot: Int) {
        // A slot index beyond the active wheel's slots gives null, so nothing is played.
        val id = EmoteWheels.slots(EmoteWheels.activeIndex).getOrNull(slot) ?: return
        // The emote plays inside PolyPlusClient.SCOPE, so play returns at once; a failed result is
        // only logged with the emote id.
        PolyPlusClient.SCOPE.launch {
            CosmeticService.playEmote(id)
                .onFailure { logger.error("Failed to play emote {}", id, it) }
        }
    }
}
