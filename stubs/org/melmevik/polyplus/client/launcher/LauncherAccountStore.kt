// Stand-in for the game launcher's account store, which is not rebuilt: the launcher's saved
// Minecraft accounts, read from launcher_accounts.json in the game folder ({"users": [names],
// "default_user": name}); no file means no saved accounts.
package org.melmevik.polyplus.client.launcher

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.minecraft.client.Minecraft

object LauncherAccountStore {
    @Serializable
    class Accounts(val users: List<String> = emptyList(), @SerialName("default_user") val defaultUser: String? = null)

    private val json = Json { ignoreUnknownKeys = true }

    fun load(): Accounts {
        val file = File(Minecraft.getInstance().gameDirectory, "launcher_accounts.json")
        return runCatching { json.decodeFromString<Accounts>(file.readText()) }.getOrElse { Accounts() }
    }
}
