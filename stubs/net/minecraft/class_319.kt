// Intermediary name of the stand-in blaze3d VideoMode.
package net.minecraft

typealias class_319 = com.mojang.blaze3d.platform.VideoMode
