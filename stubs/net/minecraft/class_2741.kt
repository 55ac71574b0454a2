// Intermediary name of the stand-in BlockStateProperties.
package net.minecraft

typealias class_2741 = net.minecraft.world.level.block.state.properties.BlockStateProperties
