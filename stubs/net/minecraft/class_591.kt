// Intermediary name of the stand-in PlayerModel.
package net.minecraft

typealias class_591 = net.minecraft.client.model.PlayerModel
