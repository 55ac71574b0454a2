// Hashed name of the stand-in Minecraft ClientPacketListener.
package net.minecraft.unmapped

typealias C_88014908 = net.minecraft.client.multiplayer.ClientPacketListener
