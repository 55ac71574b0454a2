// Stand-in for Minecraft's telemetry of one world session (host class, not rebuilt): its id; nothing is sent.
package net.minecraft.client.telemetry

import java.util.UUID

class WorldSessionTelemetryManager(val worldSessionId: UUID)
