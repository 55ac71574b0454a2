// Hashed name of the stand-in Minecraft ServerAddress.
package net.minecraft.unmapped

typealias C_44659182 = net.minecraft.client.multiplayer.resolver.ServerAddress
