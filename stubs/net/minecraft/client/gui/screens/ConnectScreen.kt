// Stand-in for Minecraft's "Connecting to the server…" screen (host class, not rebuilt; this game
// joins no server): startConnecting opens it, and on its first tick the connection fails for want
// of a network client, which opens the "connection lost" screen. It implements
// ConnectionConnectScreenAccessor, as the game's class does once the config's accessors are applied;
// MixinConnectScreen's hooks run in startConnecting where Mixin merges them.
package net.minecraft.client.gui.screens

import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import org.melmevik.polyplus.mixin.client.MixinConnectScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

import io.netty.channel.ChannelFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.network.Connection
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.access.ConnectionConnectScreenAccessor

open class ConnectScreen private constructor(private val parent: Screen?, private val address: ServerAddress) :
    Screen(Component.translatable("connect.connecting")), ConnectionConnectScreenAccessor {
    private var status: Component = Component.translatable("connect.connecting")
    private var connection: Connection? = null
    private var channelFuture: ChannelFuture? = null
    private var aborted = false

    override fun shouldCloseOnEsc(): Boolean = false

    override fun polyplusParent(): Screen? = parent
    override fun polyplusStatus(): Component = status
    override fun polyplusConnection(): Connection? = connection
    override fun polyplusChannelFuture(): ChannelFuture? = channelFuture
    override fun polyplusSetChannelFuture(channelFuture: ChannelFuture?) { this.channelFuture = channelFuture }
    override fun polyplusSetAborted(aborted: Boolean) { this.aborted = aborted }

    override fun tick() {
        if (aborted) return
        aborted = true
        client.setScreen(
            DisconnectedScreen(parent, Component.translatable("connect.failed"), Component.literal("Cannot reach $address: this game has no network client")),
        )
    }

    override fun onClose() {
        aborted = true
        minecraft?.setScreen(parent)
    }

    companion object {
        @JvmField
        val ABORT_CONNECTION: Component = Component.translatable("connect.aborted")

        /**
         * Opens the connecting screen for [data] at [address], after leaving the world played (the
         * head hooks may drop the attempt; the lobby's condition may keep its scene).
         */
        @JvmStatic
        fun startConnecting(parent: Screen?, minecraft: Minecraft, address: ServerAddress, data: ServerData, quickPlay: Boolean, transferState: net.minecraft.client.multiplayer.TransferState?) {
            val head = CallbackInfo("method_36877", true)
            MixinHandlers.callStatic(MixinConnectScreen::class.java, "polyplus\$blockWhileConnecting", parent, minecraft, address, data, quickPlay, transferState, head)
            if (head.isCancelled) return
            MixinHandlers.callStatic(MixinConnectScreen::class.java, "polyplus\$trackConnectAttempt", parent, minecraft, address, data, quickPlay, transferState, head)
            if (MixinHandlers.callStatic(MixinConnectScreen::class.java, "polyplus\$keepLobbyScene", minecraft, true) as Boolean) minecraft.method_76797(true)
            minecraft.currentServer = data
            minecraft.setScreen(ConnectScreen(parent, address))
        }

        /** Intermediary name of [startConnecting]. */
        @JvmStatic
        fun method_36877(parent: Screen?, minecraft: Minecraft, address: ServerAddress, data: ServerData, quickPlay: Boolean, transferState: net.minecraft.client.multiplayer.TransferState?) =
            startConnecting(parent, minecraft, address, data, quickPlay, transferState)
    }
}
