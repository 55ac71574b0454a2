// Hashed name of the stand-in Minecraft User (legacy Session).
package net.minecraft.unmapped

typealias C_87604186 = net.minecraft.client.User
