// The newer package's name of the stand-in PlayerModel.
package net.minecraft.client.model.player

typealias PlayerModel = net.minecraft.client.model.PlayerModel
