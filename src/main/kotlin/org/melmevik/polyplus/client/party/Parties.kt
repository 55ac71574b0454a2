package org.melmevik.polyplus.client.party

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.eventHandler
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.eos.EosLogThrottle
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Entry point for the party features: initializes the party modules and runs
 * their per-tick steps.
 */
object Parties {
    private val LOGGER = LogManager.getLogger()

    // Named per-tick steps, run in this order on every client tick end.
    private val ticks: List<Pair<String, () -> Unit>> = listOf(
        "voice" to PartyVoice::tick,
        "scene transfer" to SceneTransfer::tick,
        "scene" to PartyScene::tick,
        "leader follow" to LeaderFollow::tick,
        "host join requests" to HostJoinRequests::tick,
        "play together" to PlayTogether::tick,
        "presence" to PartyPresence::tick,
        "join" to PartyJoin::tick,
    )

    // Throttles repeated tick failures: the first failure of a step logs the
    // full stack, later ones only a warning with the hidden repeat count.
    private val tickThrottle = EosLogThrottle()
    private val tracedSteps = HashSet<String>()

    fun initialize() {
        PartyRepository.earlyInitialize()
        PlayTogether.earlyInitialize()
        LeaderFollow.earlyInitialize()
        HostJoinRequests.earlyInitialize()
        HudManager.register(PartyVoiceHud(), "polyplus", "assets/polyplus/brand/oneclient.svg")
        // Every repository refresh forces an immediate presence send.
        PartyRepository.refreshed.onEach { PartyPresence.forceSend() }.launchIn(PolyPlusClient.SCOPE)
        // Reset the party session on the main thread when the connection closes.
        PolyConnection.onClosed {
            ClientPlatform.runOnMain { resetSession() }
        }
        eventHandler { _: TickEvent.End ->
            for ((name, step) in ticks) {
                // Each step is isolated, so a throwing step does not skip the later steps in the
                // same tick.
                runCatching { step() }.onFailure { reportTickFailure(name, it) }
            }
        }.register()
    }

    private fun reportTickFailure(name: String, error: Throwable) {
        // The signature combines step, exception class and message, so distinct errors from one
        // step are throttled separately.
        val sig = "${name} ${error.javaClass.name}: ${error.message}"
        // A null result means this signature is currently throttled, so nothing is logged.
        val suppressed = tickThrottle.onMessage(sig, System.currentTimeMillis()) ?: return
        // Keyed by step name, not by signature, so each step gets a full stack trace only once per
        // run, even if it later fails with a different error.
        if (tracedSteps.add(name)) {
            LOGGER.error("Party tick step '{}' failed", name, error)
        } else {
            LOGGER.warn("Party tick step '{}' failed again ({} repeats hidden): {}", name, suppressed, error.toString())
        }
    }

    private fun resetSession() {
        PartyVoice.leave()
        PartyPresence.reset()
        PartyRepository.reset()
    }
}
