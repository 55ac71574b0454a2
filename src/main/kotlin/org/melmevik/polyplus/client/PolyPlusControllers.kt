/*
 * Registers the client's controller actions with the Controllers host and wires them to the
 * overlay, voice, ping and emote handlers. Tap actions hand their callback straight to onPress.
 * Hold actions are wrapped in Held records collected in one list, and a tick-end handler polls
 * that list to turn the pressed state into press and release calls. canBindEmoteWheel reports
 * false until initialize has run.
 */
package org.melmevik.polyplus.client

import org.melmevik.compose.host.controller.ControllerAction
import org.melmevik.compose.host.controller.ControllerButton
import org.melmevik.compose.host.controller.Controllers
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.polyplus.client.emotes.EmoteWheelKeybind
import org.melmevik.polyplus.client.gui.PolyPlusOneConfigIntegration
import org.melmevik.polyplus.client.gui.WheelOverlay
import org.melmevik.polyplus.client.party.PartyVoice
import org.melmevik.polyplus.client.ping.PingInput
import org.melmevik.polyplus.client.social.SocialOverlay

/**
 * Controller bindings for the client's keybinds. Tap actions fire once on
 * press; the hold-style actions (emote wheel, ping, push-to-talk) are polled
 * every tick and report each press and release.
 */
object PolyPlusControllers {
    /**
     * Category key passed to every registered action, so they all appear under one group.
     */
    private const val CATEGORY = "polyplus.controller.category"

    /**
     * Pairs an action with its callback and remembers the last pressed state seen, which starts as
     * released.
     */
    private class Held(val action: ControllerAction, val onChange: (Boolean) -> Unit) {
        var down = false

        fun poll() {
            val now = action.isPressed()
            // Only changes reach onChange: readings of false, true, true, false produce
            // onChange(true) and then onChange(false).
            if (now == down) return
            down = now
            onChange(now)
        }
    }

    /**
     * Filled by hold() during initialize and read every tick by the handler that initialize
     * registers.
     */
    private val held = mutableListOf<Held>()
    /**
     * Kept so that canBindEmoteWheel can query it; it stays null until initialize runs.
     */
    private var emoteWheel: ControllerAction? = null

    /**
     * The tick handler is registered last, after every hold() call has already added its record to
     * held.
     */
    fun initialize() {
        // Toggle-style actions: fire once on press.
        tap("open_socials", "openSocials") { SocialOverlay.toggle() }
        tap("open_wardrobe", "openWardrobe") { PolyPlusOneConfigIntegration.openCosmeticsFromKeybind() }
        tap("toggle_mute", "toggleMute") { PartyVoice.onToggleMuteKey() }
        tap("toggle_deafen", "toggleDeafen") { PartyVoice.onToggleDeafenKey() }
        tap("join_leave_voice", "joinLeaveVoice") { PartyVoice.onJoinLeaveKey() }

        // Press-and-hold actions: report each press and release.
        emoteWheel = hold("emote_wheel", "emoteWheel") { EmoteWheelKeybind.onControllerState(it) }
        // Pages through the emote wheel; bound to B by default.
        register("emote_wheel_next", "emoteWheelNext", radial = false, default = ControllerButton.B)
            .onPress { WheelOverlay.page(1) }
        // Ping and push-to-talk are polled the same way as the wheel; their returned actions are
        // discarded because nothing else queries them.
        hold("ping", "ping") { PingInput.onKeybindState(it) }
        hold("push_to_talk", "pushToTalk") { PartyVoice.onControllerPushToTalk(it) }

        // Poll the hold-style actions every tick.
        eventHandler { _: TickEvent.End ->
            held.forEach { it.poll() }
        }.register()
    }

    /** Whether the emote wheel action can be rebound. */
    fun canBindEmoteWheel(): Boolean = emoteWheel?.isRebindable() == true

    /**
     * Builds the keys passed to Controllers.register. For example, id "ping" and name "ping"
     * become "polyplus:ping" and "polyplus.controller.ping", with no default button unless one is
     * given.
     */
    private fun register(
        id: String,
        name: String,
        radial: Boolean,
        default: ControllerButton = ControllerButton.NONE,
    ): ControllerAction = Controllers.register("polyplus:$id", "polyplus.controller.$name", default, CATEGORY, radial = radial)

    /**
     * Tap actions are registered as radial and get no Held record, so the tick loop never polls
     * them.
     */
    private fun tap(id: String, name: String, run: () -> Unit) {
        register(id, name, radial = true).onPress(run)
    }

    /** A press-and-hold action whose [onChange] fires for each down/up transition. */
    private fun hold(id: String, name: String, onChange: (Boolean) -> Unit): ControllerAction {
        // Hold actions are non-radial; adding the Held record is what makes the tick handler poll
        // this action.
        val action = register(id, name, radial = false)
        held += Held(action, onChange)
        return action
    }
}
