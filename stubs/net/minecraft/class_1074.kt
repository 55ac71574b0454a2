// Intermediary name of the stand-in Minecraft I18n.
package net.minecraft

typealias class_1074 = net.minecraft.client.resources.language.I18n
