// Hashed name of the stand-in Minecraft ClientLevel.
package net.minecraft.unmapped

typealias C_34399650 = net.minecraft.client.multiplayer.ClientLevel
