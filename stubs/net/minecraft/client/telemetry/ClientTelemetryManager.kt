// Stand-in for Minecraft's telemetry (host class, not rebuilt): nothing is sent from here.
package net.minecraft.client.telemetry

import java.util.UUID

class ClientTelemetryManager {
    fun createWorldSessionManager(newWorld: Boolean, worldLoadDuration: java.time.Duration?, minigameName: String?, worldSessionId: UUID): WorldSessionTelemetryManager =
        WorldSessionTelemetryManager(worldSessionId)
}
