// Intermediary name of Minecraft's input key table (see com.mojang.blaze3d.platform.InputConstants).
package net.minecraft

typealias class_3675 = com.mojang.blaze3d.platform.InputConstants
