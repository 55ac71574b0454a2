// Hashed name of the stand-in Minecraft Options.
package net.minecraft.unmapped

typealias C_76792751 = net.minecraft.client.Options
