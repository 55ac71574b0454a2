// Stand-in for Minecraft's player input (host class, not rebuilt): the keys the client sends.
package net.minecraft.client.player

import net.minecraft.world.entity.player.Input

open class ClientInput {
    @JvmField
    var keyPresses: Input = Input.EMPTY
}
