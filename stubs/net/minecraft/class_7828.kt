// Intermediary name of the stand-in ClientboundPlayerInfoRemovePacket.
package net.minecraft

typealias class_7828 = net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
