// Stand-in for authlib's profile property (Mojang's account library, not served by a registry): a
// named value, such as "textures" (base64 JSON of the skin and cape), with its optional signature.
package com.mojang.authlib.properties

data class Property(val name: String, val value: String, val signature: String? = null) {
    fun name(): String = name

    fun value(): String = value

    fun signature(): String? = signature

    fun hasSignature(): Boolean = signature != null
}
