// Hashed name of the stand-in Minecraft PlayerModel.
package net.minecraft.unmapped

typealias C_06682593 = net.minecraft.client.model.PlayerModel
