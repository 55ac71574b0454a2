// Stand-in for Minecraft's client side of a server connection (host class, not rebuilt): the
// plugin channels the server accepts, the plugin payloads sent to it (the wire, as bytes), the player
// list, the game packets received (posted to OneConfig first) and the Fabric events of a new connection (its addon's init), joining, channel
// registration and disconnecting. A server stand-in or a test drives it through the on… methods, as the network thread would.
// 1.8.9's hashed name of sending holds its body (send hands on to it), where MixinClientPacketListener's emoji hook runs;
// a singleplayer world's local connection hands what it sends to the server's side in memory. A chat line from the
// server goes into the chat.
package net.minecraft.client.multiplayer

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking
import net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.client.Minecraft
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.network.protocol.common.custom.CustomPacketPayload
import net.minecraft.resources.Identifier
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.PacketEvent
import org.melmevik.polyplus.mixin.client.MixinClientPacketListener

class ClientPacketListener(val minecraft: Minecraft) : PacketSender {
    /** The connection to the server, once the login handed one over. */
    var connection: net.minecraft.network.Connection? = null
        private set

    /** The listener the login makes for [connection], with what the configuration phase agreed ([cookie]). */
    constructor(minecraft: Minecraft, connection: net.minecraft.network.Connection, cookie: CommonListenerCookie) : this(minecraft) {
        this.connection = connection
        // Fabric API's addon of the new connection tells its INIT listeners, as Fabric's hook on the listener does.
        net.fabricmc.fabric.impl.networking.client.ClientPlayNetworkAddon(this, minecraft).invokeInitEvent()
    }

    val serverChannels = LinkedHashSet<Identifier>()

    private var brand: String? = null

    /** The brand the server sent (minecraft:brand), if any. */
    fun serverBrand(): String? = brand

    private val scoreboard = net.minecraft.world.scores.Scoreboard()

    fun scoreboard(): net.minecraft.world.scores.Scoreboard = scoreboard

    private val players = LinkedHashMap<java.util.UUID, PlayerInfo>()

    /** The players the server lists (the tab list). */
    val onlinePlayers: Collection<PlayerInfo> get() = players.values

    fun getPlayerInfo(id: java.util.UUID): PlayerInfo? = players[id]

    /** The ids of the listed players (intermediary getOnlinePlayerIds). */
    fun method_31363(): Collection<java.util.UUID> = players.keys

    /** The server listed a player (or updated one), or dropped one. */
    fun onPlayerInfo(info: PlayerInfo) {
        players[info.profile.id()] = info
    }

    fun onPlayerRemoved(id: java.util.UUID) {
        players.remove(id)
    }

    /** A game packet from the server: posted as OneConfig's PacketEvent.Receive (its connection hook's place), then handled: the player-list packets change [onlinePlayers]. */
    fun onPacket(packet: net.minecraft.network.protocol.Packet<*>) {
        EventManager.post(PacketEvent.Receive(packet))
        when (packet) {
            is ClientboundPlayerInfoUpdatePacket -> if (ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER in packet.actions()) {
                for (entry in packet.entries()) entry.profile?.let { onPlayerInfo(PlayerInfo(it, entry.latency)) }
            }
            is ClientboundPlayerInfoRemovePacket -> packet.profileIds().forEach(::onPlayerRemoved)
            is net.minecraft.network.protocol.game.ClientboundSystemChatPacket -> if (!packet.overlay()) minecraft.gui.getChat().addMessage(packet.content())
        }
    }

    /** The server sent its brand. */
    fun onServerBrand(brand: String) {
        this.brand = brand
    }

    /** Game packets sent to the server, in order. */
    val sentPackets = mutableListOf<net.minecraft.network.protocol.Packet<*>>()

    fun send(packet: net.minecraft.network.protocol.Packet<*>) = m_43500316(packet)

    /** The server's side of a local connection (a singleplayer world's), which takes the packets sent. */
    var server: net.minecraft.server.network.ServerGamePacketListenerImpl? = null

    /** 1.8.9's name of [send] (the send queue), which holds its body: MixinClientPacketListener's head hook may swap the packet, as the merged class runs it. */
    fun m_43500316(packet: net.minecraft.network.protocol.Packet<*>) {
        val sent = MixinHandlers.call(MixinClientPacketListener(), "polyplus\$emojiChat", packet) as net.minecraft.network.protocol.Packet<*>
        sentPackets += sent
        if (sent is net.minecraft.network.protocol.game.ServerboundChatPacket) server?.handleChat(sent)
    }

    /** Plugin payloads sent to the server, in order: channel and encoded body. */
    val sent = mutableListOf<Pair<Identifier, ByteArray>>()

    override fun sendPacket(payload: CustomPacketPayload) {
        val id = payload.type().id()
        val codec = checkNotNull(PayloadTypeRegistry.serverboundPlay().codec(id)) { "No codec for $id" }
        val buf = FriendlyByteBuf()
        codec.encode(buf, payload)
        sent += id to buf.toByteArray()
    }

    /** The login finished: this is now the game's connection. */
    fun onJoin() {
        minecraft.connection = this
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(this, this, minecraft)
    }

    /** The server registered plugin channels (minecraft:register). */
    fun onRegisterChannels(channels: List<Identifier>) {
        serverChannels += channels
        ServerboundPlayChannelEvents.REGISTER.invoker().onChannelRegister(this, this, minecraft, channels)
    }

    /** A plugin-channel packet from the server. */
    fun onCustomPayload(id: Identifier, body: ByteArray) {
        ClientPlayNetworking.receive(this, id, body)
    }

    fun onDisconnect() {
        if (minecraft.connection === this) minecraft.connection = null
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, minecraft)
    }
}
