// Intermediary name of the stand-in ClientboundTeleportEntityPacket.
package net.minecraft

typealias class_2777 = net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket
