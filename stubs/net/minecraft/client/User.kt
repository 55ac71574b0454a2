// Stand-in for Minecraft's signed-in user (host program, not rebuilt): name, profile id and the
// access token the launcher handed over.
package net.minecraft.client

import com.mojang.util.UUIDTypeAdapter
import java.util.UUID

class User(name: String, private val id: UUID?, private val token: String) {
    /** The name as Kotlin's property syntax reads it (Mojang's Java getter). */
    @get:JvmName("nameProperty")
    val name: String = name

    /** The token as Kotlin's property syntax reads it (Mojang's Java getter). */
    @get:JvmName("accessTokenProperty")
    val accessToken: String get() = token

    /** The profile id as Kotlin's property syntax reads it (Mojang's Java getter). */
    @get:JvmName("profileIdProperty")
    val profileId: UUID? get() = getProfileId()

    fun getName(): String = name

    fun getProfileId(): UUID? = id

    fun getAccessToken(): String = token

    fun method_1676(): String = getName()

    fun method_44717(): UUID? = getProfileId()

    fun method_1674(): String = getAccessToken()

    /** Legacy (hashed) name of [getProfileId]; the legacy session kept the id as text and read it on each call. */
    fun m_57854410(): UUID? = id?.let { UUIDTypeAdapter.fromString(it.toString().replace("-", "")) }

    companion object {
        /** The user the launcher names in polyplus.user.name / .uuid / .token; offline ids otherwise. */
        fun fromSettings(): User {
            val name = System.getProperty("polyplus.user.name", "Player")
            val id = System.getProperty("polyplus.user.uuid")?.let(UUID::fromString)
                ?: UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
            return User(name, id, System.getProperty("polyplus.user.token", ""))
        }
    }
}
