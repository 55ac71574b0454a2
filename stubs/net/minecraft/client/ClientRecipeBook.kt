// Stand-in for Minecraft's client recipe book (host class, not rebuilt): the recipes the player has unlocked, by id.
package net.minecraft.client

class ClientRecipeBook {
    val known = HashSet<String>()
}
