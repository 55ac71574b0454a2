// Stand-in for Minecraft's game modes (host class, not rebuilt).
package net.minecraft.world.level

import net.minecraft.network.chat.Component

enum class GameType(private val modeName: String) {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    fun getId(): Int = ordinal

    fun getName(): String = modeName

    val shortDisplayName: Component get() = Component.translatable("gameMode.$modeName")

    val longDisplayName: Component get() = Component.translatable("gameMode.$modeName")

    /** Intermediary names of [getId] and [longDisplayName] (003's RealmsCompatKt). */
    fun method_8379(): Int = getId()

    fun method_8383(): Component = longDisplayName

    companion object {
        /** The mode with [id]; an unknown id is survival. */
        @JvmStatic
        fun byId(id: Int): GameType = entries.getOrElse(id) { SURVIVAL }

        @JvmStatic
        fun isValidId(id: Int): Boolean = id in entries.indices

        /** Intermediary name of [byId]. */
        @JvmStatic
        fun method_8384(id: Int): GameType = byId(id)

        /** Intermediary name of [isValidId]. */
        @JvmStatic
        fun method_64760(id: Int): Boolean = isValidId(id)
    }
}
