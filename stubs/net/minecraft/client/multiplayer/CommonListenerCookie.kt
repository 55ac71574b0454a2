// Stand-in for Minecraft's hand-over from the configuration to the play phase (host record, not
// rebuilt): what the client and server agreed before the world starts.
package net.minecraft.client.multiplayer

import com.mojang.authlib.GameProfile
import net.minecraft.client.telemetry.WorldSessionTelemetryManager
import net.minecraft.core.RegistryAccess
import net.minecraft.server.ServerLinks
import net.minecraft.world.flag.FeatureFlagSet

class CommonListenerCookie(
    val levelLoadTracker: LevelLoadTracker,
    val localGameProfile: GameProfile,
    val telemetryManager: WorldSessionTelemetryManager,
    val receivedRegistries: RegistryAccess.Frozen,
    val enabledFeatures: FeatureFlagSet,
    val serverBrand: String?,
    val serverData: ServerData?,
    val postDisconnectScreen: net.minecraft.client.gui.screens.Screen?,
    val serverCookies: Map<net.minecraft.resources.Identifier, ByteArray>,
    val chatState: Any?,
    val customReportDetails: Map<String, String>,
    val serverLinks: ServerLinks,
    val seenPlayers: Map<java.util.UUID, Any>,
    val seenInsecureChatWarning: Boolean,
)
