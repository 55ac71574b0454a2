/*
 * Opens a paged radial wheel of soundboard sounds while a key is held, and toggles the sound in
 * the chosen slot. onKeybindState records the held flag, which the wheel session polls through
 * isHeld. It then checks that a player exists with no screen open, loads the sounds, and opens a
 * WheelOverlay session wired to pick, cycle and the composable render. The page index is Compose
 * state shared by the render, pageOf and pick, so scrolling redraws the wheel and a selection
 * reads the same slice of sounds that is drawn.
 */
package org.melmevik.polyplus.client.party.soundboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import net.minecraft.class_310
import org.apache.logging.log4j.LogManager
import org.melmevik.design.ui.components.PageDots
import org.melmevik.design.ui.components.RadialMenuItem
import org.melmevik.oneconfig.api.notifications.v1.Notifications
import org.melmevik.polyplus.client.gui.HudRadialMenu
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.gui.WheelSession
import org.melmevik.polyplus.client.gui.hudBackdropGlass
import org.melmevik.polyplus.client.gui.liquidGlassTheme
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.utils.ClientPlatform

/** The press/release logic for the soundboard wheel. The render lives in [SoundboardWheelContent]. */
object SoundboardKeybind {
    private val LOGGER = LogManager.getLogger()

    /**
     * Marked volatile so a write from the key handler is visible to any thread that reads isHeld.
     */
    @Volatile
    private var held = false
    private var page by mutableIntStateOf(0)

    val isHeld: Boolean get() = held

    fun onKeybindState(pressed: Boolean) {
        // Set before any early return, so a release always clears the flag and an open wheel sees
        // the key let go.
        held = pressed

        if (pressed) {
            // A second press while a wheel is already open does not stack another session.
            if (WheelOverlay.isOpen) return
            if (class_310.method_1551().field_1724 == null || ClientPlatform.currentScreen() != null) return

            Soundboard.ensureLoaded()
            val all = Soundboard.ordered()
            if (all.isEmpty()) {
                notify("You don't have any sounds yet. Add some from the Soundboard tab in voice settings.")
                return
            }

            // The sound count may have shrunk since the last open. For example, with 9 sounds
            // there are 2 pages, so a stored page of 3 is clamped to 1.
            page = page.coerceIn(0, pages(all.size) - 1)

            // pick uses the same pageOf as the render, so each slot is the sound drawn there.
            WheelOverlay.open(
                WheelSession(
                    held = { isHeld },
                    onPick = { index -> pick(index) },
                    onScroll = { step -> cycle(step) },
                    content = { session -> SoundboardWheelContent(session) },
                )
            )
        }
    }

    /**
     * Ceiling division with a floor of one page: 17 sounds give (17 + 7) / 8 = 3 pages, and 0
     * sounds still give 1.
     */
    private fun pages(count: Int): Int = ((count + SLOTS - 1) / SLOTS).coerceAtLeast(1)

    private fun cycle(step: Int) {
        val total = pages(Soundboard.sounds.value.size)
        // floorMod wraps in both directions: from page 0 with step -1 and 3 pages, the result is
        // page 2.
        page = Math.floorMod(page + step, total)
    }

    /** The sounds of [sounds] on the open page; shared by the render and [pick]. */
    internal fun pageOf(sounds: List<Soundboard.Sound>): List<Soundboard.Sound> =
        sounds.drop(page * SLOTS).take(SLOTS)

    /** The page currently on screen. */
    internal fun currentPage(): Int = page

    /** Toggles the sound at [index] on the open page. An empty slot does nothing. */
    private fun pick(index: Int) {
        // getOrNull yields null for a slot past the end of a short last page, so the pick is
        // ignored.
        val sound = pageOf(Soundboard.ordered()).getOrNull(index) ?: return
        Soundboard.toggle(sound)
    }

    private fun notify(message: String) {
        // A failure to show the notification is only logged and never escapes the key handler.
        runCatching {
            Notifications.builder("Soundboard", message).duration(3000).send()
        }.onFailure { LOGGER.warn("Couldn't show the soundboard notification", it) }
    }

    /** The soundboard wheel, drawn with [HudRadialMenu]. */
    @Composable
    private fun SoundboardWheelContent(session: WheelSession) {
        val all by Soundboard.sounds.collectAsState()
        val playing by Soundboard.playing.collectAsState()
        val voice by PartyVoice.ui.collectAsState()

        // Favorites is a remember key, so changing a favorite reorders the wheel even when the
        // sound list is unchanged.
        val ordered = remember(all, Soundboard.favorites) { Soundboard.ordered(all) }
        val shown = pageOf(ordered)
        val total = pages(ordered.size)
        val sending = voice.soundsReady

        // The items are rebuilt only when the visible slice, the playing set or the party-sending
        // flag changes.
        val items = remember(shown, playing, sending) {
            shown.map { sound ->
                val going = sound.id in playing
                RadialMenuItem(
                    label = sound.name,
                    icon = if (going) STOP_ICON else PLAY_ICON,
                    note = if (going) "Let go to stop it"
                    else if (sending) "Let go to play it for your party" else "Only you'll hear this",
                )
            }
        }

        // The first matching case wins, so voice problems hide the page counter even when there
        // are several pages.
        val hint = when {
            !voice.inVoice -> "Join voice so your party hears it"
            !sending -> "Your party can't hear sounds right now"
            total > 1 -> "Page ${page + 1} of $total \u00b7 Scroll for more"
            else -> null
        }

        // The page dots are drawn only when there is more than one page.
        HudRadialMenu(
            items = items,
            session = session,
            title = "Soundboard",
            subtitle = hint,
            below = if (total > 1) ({ PageDots(total, page, hud = true, glass = liquidGlassTheme && hudBackdropGlass) }) else null,
        )
    }

    /**
     * SLOTS is the number of wheel slots per page, used by both pages and pageOf.
     */
    private const val SLOTS = 8
    private const val PLAY_ICON = "assets/polyplus/mainmenu/play-circle.svg"
    private const val STOP_ICON = "assets/polyplus/mainmenu/stop-circle.svg"
}
