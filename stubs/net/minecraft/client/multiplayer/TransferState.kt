// Stand-in for Minecraft's transfer state (host class, not rebuilt): the cookies a server hands to the
// one it transfers the player to.
package net.minecraft.client.multiplayer

import net.minecraft.resources.Identifier

class TransferState(val cookies: Map<Identifier, ByteArray>)
