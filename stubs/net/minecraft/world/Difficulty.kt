// Stand-in for Minecraft's difficulty levels (host class, not rebuilt).
package net.minecraft.world

import net.minecraft.network.chat.Component

enum class Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;

    val displayName: Component get() = Component.translatable("options.difficulty.${name.lowercase()}")
}
