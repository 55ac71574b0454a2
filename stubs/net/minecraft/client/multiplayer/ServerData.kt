// Stand-in for Minecraft's saved-server entry (host class, not rebuilt): name, address, whether it
// is a LAN world, and what the last status ping wrote into it (state, motd, players, version, icon),
// and whether the server's resource pack is used (enabled, disabled or asked each time).
package net.minecraft.client.multiplayer

import net.minecraft.network.chat.Component

class ServerData(@JvmField var name: String, @JvmField var ip: String, private val type: Type) {
    enum class Type {
        LAN, REALM, OTHER;

        companion object {
            /** Intermediary name of [OTHER]. */
            val field_45611: Type get() = OTHER
        }
    }

    enum class State {
        INITIAL, PINGING, UNREACHABLE, INCOMPATIBLE, SUCCESSFUL;

        companion object {
            /** Intermediary names of [UNREACHABLE], [INCOMPATIBLE] and [SUCCESSFUL]. */
            val field_47882: State get() = UNREACHABLE
            val field_47883: State get() = INCOMPATIBLE
            val field_47884: State get() = SUCCESSFUL
        }
    }

    /** Whether the server's resource pack is used: always, never, or after asking. */
    enum class ServerPackStatus(private val key: String) {
        ENABLED("enabled"), DISABLED("disabled"), PROMPT("prompt");

        fun getName(): Component = Component.translatable("manageServer.resourcePack.$key")
    }

    /** The players line of a status answer: how many are on, of how many. */
    data class Players(private val max: Int, private val online: Int) {
        fun max(): Int = max

        fun online(): Int = online

        /** Intermediary name of [online]. */
        fun comp_1280(): Int = online()
    }

    /** The server's message of the day, or the ping's failure. */
    @JvmField
    var motd: Component = Component.empty()
    /** The players line as shown ("3/20"). */
    @JvmField
    var status: Component = Component.empty()
    /** Round trip of the last ping, in milliseconds. */
    @JvmField
    var ping = 0L
    @JvmField
    var protocol = 0
    @JvmField
    var version: Component = Component.empty()
    @JvmField
    var players: Players? = null
    @JvmField
    var playerList: List<Component>? = null
    @JvmField
    var state = State.INITIAL
    /** The server's favicon (PNG bytes), once a ping brought one. */
    @JvmField
    var iconBytes: ByteArray? = null

    var resourcePackStatus = ServerPackStatus.PROMPT

    /** Takes [other]'s name, address and icon (the edit form's copy back into a saved entry). */
    fun copyNameIconFrom(other: ServerData) {
        ip = other.ip
        name = other.name
        iconBytes = other.iconBytes
    }

    fun isLan(): Boolean = type == Type.LAN

    /** [isLan] as Kotlin's property syntax reads it. */
    val isLan: Boolean @JvmName("isLanProperty") get() = isLan()

    /** Whether this entry is a Realm (the pause screen keeps its own name for it). */
    val isRealm: Boolean get() = type == Type.REALM

    fun type(): Type = type

    fun state(): State = state

    fun setState(state: State) {
        this.state = state
    }

    fun setIconBytes(bytes: ByteArray?) {
        iconBytes = bytes
    }

    /** The name shown in lists: the server's own, or its address when it has none. */
    fun getShownName(): String = name.ifEmpty { ip }

    /** Intermediary names of [ip], [name], [version], [state] and [iconBytes]. */
    val field_3761: String get() = ip
    val field_3752: String get() = name
    val field_3760: Component get() = version
    fun method_55825(): State = state()
    fun method_49306(): ByteArray? = iconBytes

    /** Intermediary names of [isLan], [players] and [ping]. */
    fun method_2994(): Boolean = isLan()
    val field_41861: Players? get() = players
    val field_3758: Long get() = ping

    companion object {
        /** Intermediary names of [Type] and [State], reached as `class_642.class_8678` and `class_642.class_9083`. */
        val class_8678: Type.Companion get() = Type
        val class_9083: State.Companion get() = State
    }
}
