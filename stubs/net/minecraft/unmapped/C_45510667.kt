// Hashed name of the stand-in Minecraft Mth.
package net.minecraft.unmapped

typealias C_45510667 = net.minecraft.util.Mth
