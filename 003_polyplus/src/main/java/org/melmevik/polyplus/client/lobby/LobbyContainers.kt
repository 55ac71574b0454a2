/*
 * Exposes a level's paletted container factory, as obtained through LobbyCompat.containers, as
 * codecs and fresh empty containers or sections. It caches nothing: each access asks the factory
 * again.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.serialization.Codec

import net.minecraft.class_11897
import net.minecraft.class_1959
import net.minecraft.class_2680
import net.minecraft.class_2826
import net.minecraft.class_2841
import net.minecraft.class_6880
import net.minecraft.class_7522

/**
 * Wraps a level's paletted container factory.
 */
class LobbyContainers(private val factory: class_11897) {
    /**
     * A getter, so each read calls comp_4787 again.
     */
    val blockCodec: Codec<class_2841<class_2680>>
        get() = factory.comp_4787()

    val biomeCodec: Codec<class_7522<class_6880<class_1959>>>
        get() = factory.comp_4790()

    fun emptyBlocks(): class_2841<class_2680> = factory.method_74158()

    /**
     * Every new section is built from the same factory the codecs come from.
     */
    fun emptySection(): class_2826 = class_2826(factory)
}
