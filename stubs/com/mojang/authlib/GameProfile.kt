// Stand-in for authlib's GameProfile (Mojang's account library, not served by a registry): an
// account's id and name (read as id()/name(), or as properties as older authlib's getters) and its
// properties (the signed "textures" property among them).
package com.mojang.authlib

import com.mojang.authlib.properties.PropertyMap
import java.util.UUID

class GameProfile(val id: UUID, val name: String, private val properties: PropertyMap = PropertyMap()) {
    fun id(): UUID = id

    fun name(): String = name

    fun properties(): PropertyMap = properties

    override fun equals(other: Any?): Boolean =
        other is GameProfile && other.id == id && other.name == name && other.properties == properties

    override fun hashCode(): Int = 31 * (31 * id.hashCode() + name.hashCode()) + properties.hashCode()

    override fun toString(): String = "GameProfile[id=$id, name=$name, properties=$properties]"
}
