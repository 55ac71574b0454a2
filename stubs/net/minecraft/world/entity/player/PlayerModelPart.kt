// Stand-in for Minecraft's skin layers a player can show or hide (host class, not rebuilt).
package net.minecraft.world.entity.player

import net.minecraft.network.chat.Component

enum class PlayerModelPart(private val id: String) {
    CAPE("cape"),
    JACKET("jacket"),
    LEFT_SLEEVE("left_sleeve"),
    RIGHT_SLEEVE("right_sleeve"),
    LEFT_PANTS_LEG("left_pants_leg"),
    RIGHT_PANTS_LEG("right_pants_leg"),
    HAT("hat");

    fun getId(): String = id

    fun getName(): Component = Component.translatable("options.modelPart.$id")

    /** Hashed names of [getId] and [getName]. */
    fun m_50227467(): String = getId()
    fun m_64966257(): Component = getName()
}
