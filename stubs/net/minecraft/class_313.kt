// Intermediary name of the stand-in blaze3d Monitor.
package net.minecraft

typealias class_313 = com.mojang.blaze3d.platform.Monitor
