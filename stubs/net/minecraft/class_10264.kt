// Intermediary name of the stand-in ClientboundEntityPositionSyncPacket.
package net.minecraft

typealias class_10264 = net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket
