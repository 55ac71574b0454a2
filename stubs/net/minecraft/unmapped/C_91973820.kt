// Hashed name of the stand-in Minecraft shader program (EffectInstance).
package net.minecraft.unmapped

typealias C_91973820 = net.minecraft.client.renderer.EffectInstance
