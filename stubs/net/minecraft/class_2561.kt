// Intermediary name of the stand-in Minecraft chat component.
package net.minecraft

typealias class_2561 = net.minecraft.network.chat.Component
