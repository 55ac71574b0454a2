// Stand-in for authlib's profile texture (Mojang's account library, not served by a registry): a
// skin or cape address from a profile's "textures" property, with its metadata (the arm model).
package com.mojang.authlib.minecraft

class MinecraftProfileTexture(val url: String, private val metadata: Map<String, String> = emptyMap()) {
    fun getMetadata(key: String): String? = metadata[key]
}
