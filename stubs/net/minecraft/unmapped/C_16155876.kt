// Hashed name of the stand-in Minecraft GL helper (GLX).
package net.minecraft.unmapped

typealias C_16155876 = com.mojang.blaze3d.platform.GLX
