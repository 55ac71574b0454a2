// Intermediary name of the stand-in BlockState.
package net.minecraft

typealias class_2680 = net.minecraft.world.level.block.state.BlockState
