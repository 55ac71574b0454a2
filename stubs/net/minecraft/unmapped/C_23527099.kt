// Hashed name of the stand-in Minecraft AbstractClientPlayer.
package net.minecraft.unmapped

typealias C_23527099 = net.minecraft.client.player.AbstractClientPlayer
