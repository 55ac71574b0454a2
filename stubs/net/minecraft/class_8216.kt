// Intermediary name of Minecraft's web links (stand-in net.minecraft.util.CommonLinks).
package net.minecraft

typealias class_8216 = net.minecraft.util.CommonLinks
