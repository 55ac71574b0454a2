// Intermediary name of the stand-in NativeImage.
package net.minecraft

typealias class_1011 = com.mojang.blaze3d.platform.NativeImage
