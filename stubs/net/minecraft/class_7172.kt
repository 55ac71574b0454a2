// Intermediary name of the stand-in Minecraft OptionInstance.
package net.minecraft

typealias class_7172<T> = net.minecraft.client.OptionInstance<T>
