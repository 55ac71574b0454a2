// Stand-in for the game launcher's account store, which is not rebuilt: the launcher's saved
// Minecraft accounts and which one is active, kept in launcher_accounts.json in the game folder
// ({"accounts": [{"id", "username", "microsoft", "token"}], "active": id}); no file means none.
package org.melmevik.polyplus.client.launcher

import java.io.File
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import net.minecraft.client.Minecraft

object LauncherAccountStore {
    @Serializable
    class StoredAccount(val id: String, val username: String, val microsoft: Boolean = false, val token: String = "")

    @Serializable
    class Accounts(val accounts: List<StoredAccount> = emptyList(), val active: String? = null) {
        /** The saved accounts' names. */
        val users: List<String> get() = accounts.map { it.username }

        /** The active account's name. */
        val defaultUser: String? get() = accounts.firstOrNull { it.id == active }?.username
    }

    private val json = Json { ignoreUnknownKeys = true }

    private fun file() = File(Minecraft.getInstance().gameDirectory, "launcher_accounts.json")

    fun load(): Accounts = runCatching { json.decodeFromString<Accounts>(file().readText()) }.getOrElse { Accounts() }

    fun save(accounts: Accounts) = file().writeText(json.encodeToString(Accounts.serializer(), accounts))
}
