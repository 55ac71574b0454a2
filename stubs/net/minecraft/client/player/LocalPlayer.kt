// Stand-in for Minecraft's local player (host class, not rebuilt): the player this client plays,
// its input, and whether it sneaks (the shift key it sends).
package net.minecraft.client.player


open class LocalPlayer(level: net.minecraft.client.multiplayer.ClientLevel?, profile: com.mojang.authlib.GameProfile) : AbstractClientPlayer(level, profile) {
    constructor() : this(null, com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Player"))

    @JvmField
    var input = ClientInput()

    open fun isShiftKeyDown(): Boolean = input.keyPresses.shift()
}
