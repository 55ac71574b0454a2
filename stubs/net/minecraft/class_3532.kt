// Intermediary name of Minecraft's maths helpers (host class, stand-in net.minecraft.util.Mth).
package net.minecraft

typealias class_3532 = net.minecraft.util.Mth
