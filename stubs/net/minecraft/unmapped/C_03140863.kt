// Hashed name of the stand-in Minecraft GameRenderer.
package net.minecraft.unmapped

typealias C_03140863 = net.minecraft.client.renderer.GameRenderer
