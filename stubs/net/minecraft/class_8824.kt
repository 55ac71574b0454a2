// Intermediary name of the stand-in ComponentSerialization.
package net.minecraft

typealias class_8824 = net.minecraft.network.chat.ComponentSerialization
