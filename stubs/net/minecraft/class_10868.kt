// Intermediary name of the stand-in blaze3d GlTexture.
package net.minecraft

typealias class_10868 = com.mojang.blaze3d.opengl.GlTexture
