// Hashed name of the stand-in Minecraft GlStateManager.
package net.minecraft.unmapped

typealias C_37925375 = com.mojang.blaze3d.platform.GlStateManager
