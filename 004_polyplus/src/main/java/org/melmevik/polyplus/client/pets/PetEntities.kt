/*
 * Counts down network ids for pet entities and installs PetEntityRenderer into the dispatcher's
 * renderer map.
 */
package org.melmevik.polyplus.client.pets

import net.minecraft.client.Minecraft
import org.melmevik.polyplus.mixin.client.cosmetics.EntityRenderDispatcherAccessor

object PetEntities {
    private var nextNetworkId = -1357316096

    fun nextNetworkId(): Int = nextNetworkId--

    fun register() {
        val dispatcher = Minecraft.m_20213497().m_64046137()
        val renderers = (dispatcher as EntityRenderDispatcherAccessor).`polyplus$renderers`()
        // An existing PetEntityRenderer is kept, so repeat calls don't replace it.
        if (renderers[PetEntity::class.java] !is PetEntityRenderer) {
            renderers[PetEntity::class.java] = PetEntityRenderer(dispatcher)
        }
    }
}
