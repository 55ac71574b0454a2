// Stand-in for Minecraft's signed-in user (host program, not rebuilt): name, profile id and the
// access token the launcher handed over.
package net.minecraft.client

import java.util.UUID

class User(private val name: String, private val profileId: UUID?, private val accessToken: String) {
    fun getName(): String = name

    fun getProfileId(): UUID? = profileId

    fun getAccessToken(): String = accessToken

    fun method_1676(): String = getName()

    fun method_44717(): UUID? = getProfileId()

    fun method_1674(): String = getAccessToken()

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
