// Hashed name of the stand-in Minecraft KeyMapping.
package net.minecraft.unmapped

typealias C_23708450 = net.minecraft.client.KeyMapping
