// Intermediary name of the stand-in ClientboundPlayerInfoUpdatePacket.
package net.minecraft

typealias class_2703 = net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
