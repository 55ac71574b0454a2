package org.melmevik.polyplus.client.cosmetics

import kotlinx.serialization.Serializable

object MojangSkinService {

    /**
     * Empty defaults let decoding succeed when a response omits a field.
     */
    @Serializable
    private data class NameLookup(val id: String = "")

    @Serializable
    private data class ProfileProperty(val name: String = "", val value: String = "")

    @Serializable
    private data class ServicesProfile(
        val skins: List<ServicesSkin> = emptyList(),
    )

}
