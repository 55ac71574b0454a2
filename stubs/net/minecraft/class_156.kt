// Intermediary name of Minecraft's utilities (host class, stand-in net.minecraft.util.Util).
package net.minecraft

typealias class_156 = net.minecraft.util.Util
