// Hashed name of the stand-in Minecraft Identifier (ResourceLocation).
package net.minecraft.unmapped

typealias C_22168528 = net.minecraft.resources.Identifier
