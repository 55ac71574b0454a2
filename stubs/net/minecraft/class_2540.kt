// Intermediary name of the stand-in FriendlyByteBuf.
package net.minecraft

typealias class_2540 = net.minecraft.network.FriendlyByteBuf
