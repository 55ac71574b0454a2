/*
 * Starts the party subsystems and drives them on every client tick. initialize runs the early
 * setup of the repository and feature objects, then registers the voice HUD. It forwards each
 * refreshed value from the repository to the client main thread, and resets the session on the
 * main thread whenever the connection closes. A tick handler runs every step in a fixed order. It
 * catches each failure so the remaining steps still run, and reports the failure through a
 * throttled logger.
 */
package org.melmevik.polyplus.client.party

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import org.apache.logging.log4j.LogManager
import org.melmevik.oneconfig.api.event.v1.events.TickEvent
import org.melmevik.oneconfig.api.event.v1.invoke.EventHandler
import org.melmevik.oneconfig.api.hud.v1.HudManager
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.network.eos.EosLogThrottle
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Entry point for the party system: registers its HUD, its listeners and the per-tick steps.
 */
object Parties {
    private val LOGGER = LogManager.getLogger()

    private val tickThrottle = EosLogThrottle()
    private val tracedSteps = HashSet<String>()

    /** Logs a failed tick step, throttled; the first failure of each step gets a full stack trace. */
    internal fun reportTickFailure(name: String, error: Throwable) {
        // The key holds the exception class and message, so different errors of one step are
        // throttled apart; a null result skips logging, and otherwise it is the count of hidden
        // repeats.
        val suppressed = tickThrottle.onMessage(
            "$name ${error.javaClass.name}: ${error.message}",
            System.currentTimeMillis(),
        ) ?: return
        // Keyed only by step name, so each step logs at most one stack trace for the life of the
        // process, even for a later, different error.
        if (tracedSteps.add(name)) {
            LOGGER.error("Party tick step '{}' failed", name, error)
        } else {
            LOGGER.warn("Party tick step '{}' failed again ({} repeats hidden): {}", name, suppressed, error.toString())
        }
    }

    /** The tick steps, in order, with the names used when reporting their failures. */
    private val tickSteps: Array<Pair<String, () -> Unit>> = arrayOf(
        "voice" to PartyVoice::tick,
        "scene transfer" to SceneTransfer::tick,
        "scene" to PartyScene::tick,
        "leader follow" to LeaderFollow::tick,
        "host join requests" to HostJoinRequests::tick,
        "play together" to PlayTogether::tick,
        "presence" to PartyPresence::tick,
        "join" to PartyJoin::tick,
    )

    fun initialize() {
        PartyRepository.earlyInitialize()
        PlayTogether.earlyInitialize()
        LeaderFollow.earlyInitialize()
        HostJoinRequests.earlyInitialize()
        HudManager.register(PartyVoiceHud(), "polyplus", "assets/polyplus/brand/oneclient.svg")

        PartyRepository.refreshed
            .onEach { ClientPlatform.runOnMain(it) }
            .launchIn(PolyPlusClient.SCOPE)

        PolyConnection.onClosed { ClientPlatform.runOnMain(::resetSession) }

        // Every step runs each client tick; a failing step is reported and the rest still run
        object : EventHandler<TickEvent.End>() {
            override fun handle(event: TickEvent.End): Boolean {
                for (i in tickSteps.indices) {
                    val (name, step) = tickSteps[i]
                    try {
                        step()
                    } catch (error: Throwable) {
                        // Catching Throwable also keeps Errors thrown by one step from stopping
                        // the later steps in this tick.
                        reportTickFailure(name, error)
                    }
                }
                return false
            }

            override fun getEventClass(): Class<TickEvent.End> = TickEvent.End::class.java
        }.register()
    }

    /**
     * Leaves voice first, then clears presence, then clears the repository.
     */
    private fun resetSession() {
        PartyVoice.leave()
        PartyPresence.reset()
        PartyRepository.reset()
    }
}
