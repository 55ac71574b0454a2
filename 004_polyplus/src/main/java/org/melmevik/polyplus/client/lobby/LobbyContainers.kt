package org.melmevik.polyplus.client.lobby

import com.mojang.serialization.Codec
import net.minecraft.class_1959
import net.minecraft.class_1972
import net.minecraft.class_2246
import net.minecraft.class_2248
import net.minecraft.class_2378
import net.minecraft.class_2680
import net.minecraft.class_2826
import net.minecraft.class_2841
import net.minecraft.class_6880
import net.minecraft.class_7522

/**
 * Block and biome containers for lobby chunk sections, with the biome codec bound to the given
 * biome registry.
 */
class LobbyContainers(private val biomes: class_2378<class_1959>) {
    val blockCodec: Codec<class_2841<class_2680>> =
        class_2841.method_44343(
            class_2248.field_10651, class_2680.field_24734,
            class_2841.class_6563.field_34569, class_2246.field_10124.method_9564()
        )

    /**
     * biomes is a constructor property, so it is already set when plains() runs while this field
     * is being initialized.
     */
    val biomeCodec: Codec<class_7522<class_6880<class_1959>>> =
        class_2841.method_44347(
            biomes.method_40295(), biomes.method_40294(),
            class_2841.class_6563.field_34570, plains()
        )

    /** An all-air block container. */
    fun emptyBlocks(): class_2841<class_2680> =
        class_2841(class_2248.field_10651, class_2246.field_10124.method_9564(), class_2841.class_6563.field_34569)

    /** An empty section built against [biomes]. */
    fun emptySection(): class_2826 = class_2826(this.biomes)

    private fun plains(): class_6880<class_1959> = biomes.method_46747(class_1972.field_9451)
}
