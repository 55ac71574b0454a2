// Stand-in for Minecraft's game modes (host class, not rebuilt).
package net.minecraft.world.level

import net.minecraft.network.chat.Component

enum class GameType(private val modeName: String) {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    fun getId(): Int = ordinal

    fun getName(): String = modeName

    val shortDisplayName: Component get() = Component.translatable("gameMode.$modeName")

    val longDisplayName: Component get() = Component.translatable("gameMode.$modeName")

    companion object {
        /** The mode with [id]; an unknown id is survival. */
        @JvmStatic
        fun byId(id: Int): GameType = entries.getOrElse(id) { SURVIVAL }

        @JvmStatic
        fun isValidId(id: Int): Boolean = id in entries.indices

        /** Intermediary name of [isValidId]. */
        @JvmStatic
        fun method_64760(id: Int): Boolean = isValidId(id)
    }
}
