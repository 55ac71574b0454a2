package org.melmevik.polyplus.client.gui.screens.world

import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_61837504

/**
 * Maps [C_61837504] generator names to the ids used for world-type options;
 * names not listed here are used as they are.
 */
private val TYPE_IDS = mapOf(
    "default" to "minecraft:normal",
    "flat" to "minecraft:flat",
    "largeBiomes" to "minecraft:large_biomes",
    "amplified" to "minecraft:amplified",
    "customized" to "customized",
    "debug_all_block_states" to "minecraft:debug_all_block_states",
)

/**
 * The id is looked up in TYPE_IDS, so "largeBiomes" gives "minecraft:large_biomes". The worldType
 * setter matches by id, so ids must stay distinct.
 */
internal fun typeOption(type: C_61837504): WorldTypeOption {
    val id = TYPE_IDS[type.m_56135911()] ?: type.m_56135911()
    return WorldTypeOption(id, C_38554624.m_54126296(type.m_01314642()))
}
