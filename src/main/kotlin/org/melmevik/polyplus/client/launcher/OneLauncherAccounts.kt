package org.melmevik.polyplus.client.launcher

import java.util.UUID
import net.minecraft.client.Minecraft
import kotlinx.coroutines.launch
import net.minecraft.client.User
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.refreshAll
import org.melmevik.polyplus.compat.AccountSwitchCompat
import org.melmevik.polyplus.client.launcher.LauncherAccountStore.Accounts
import org.melmevik.polyplus.client.launcher.LauncherAccountStore.StoredAccount
import org.melmevik.polyplus.mixin.client.access.MinecraftAccessor

/**
 * The launcher's Minecraft accounts as the game sees them: listed from the launcher's store, the
 * active one being the game's session. Switching makes another account the session and tells the
 * mods that follow accounts (AccountSwitchCompat); the client then resyncs as the new account (refreshAll).
 */
object OneLauncherAccounts {
    class Account(val id: UUID, val username: String, val microsoft: Boolean, val active: Boolean, val expired: Boolean) {
        val refreshable: Boolean get() = microsoft
    }

    private val NAME = Regex("[A-Za-z0-9_]{3,16}")

    fun list(): List<Account> {
        val current = Minecraft.getInstance().user.getProfileId()
        return LauncherAccountStore.load().accounts.map {
            val id = UUID.fromString(it.id)
            Account(id, it.username, it.microsoft, id == current, it.microsoft && it.token.isBlank())
        }
    }

    /** Makes [id] the game's session; false when the store has no such account. */
    fun switchTo(id: UUID): Boolean {
        val store = LauncherAccountStore.load()
        val account = store.accounts.firstOrNull { it.id == id.toString() } ?: return false
        LauncherAccountStore.save(Accounts(store.accounts, account.id))
        (Minecraft.getInstance() as MinecraftAccessor).`polyplus$setUser`(User(account.username, id, account.token))
        AccountSwitchCompat.notifySwitch(id, account.username, account.token)
        // The backend session, catalogue, realtime connection and the rest follow the new account.
        PolyPlusClient.SCOPE.launch { refreshAll() }
        return true
    }

    /** Renews a Microsoft account's token; an offline account has none to renew. */
    fun refresh(id: UUID) {
        val store = LauncherAccountStore.load()
        val account = store.accounts.firstOrNull { it.id == id.toString() } ?: throw IllegalArgumentException("That account is gone")
        if (!account.microsoft) return
        val token = MicrosoftAuth.refresh(account.token)
        LauncherAccountStore.save(Accounts(store.accounts.map { if (it === account) StoredAccount(it.id, it.username, true, token) else it }, store.active))
    }

    /** Adds an offline account, whose id is the one the game gives that name offline. */
    fun addOffline(username: String) {
        require(NAME.matches(username)) { "A name is 3 to 16 letters, digits or _" }
        val store = LauncherAccountStore.load()
        require(store.accounts.none { it.username.equals(username, ignoreCase = true) }) { "$username is already added" }
        val id = UUID.nameUUIDFromBytes("OfflinePlayer:$username".toByteArray())
        LauncherAccountStore.save(Accounts(store.accounts + StoredAccount(id.toString(), username), store.active))
    }

    fun remove(id: UUID): Boolean {
        val store = LauncherAccountStore.load()
        val left = store.accounts.filterNot { it.id == id.toString() }
        if (left.size == store.accounts.size) return false
        LauncherAccountStore.save(Accounts(left, store.active?.takeIf { it != id.toString() }))
        return true
    }

    fun beginLogin(): MicrosoftAuth.MicrosoftLoginSession = MicrosoftAuth.begin()

    /** Waits for the player to finish signing in, then saves the Microsoft account (replacing an older copy). */
    fun finishLogin(session: MicrosoftAuth.MicrosoftLoginSession) {
        val signedIn = MicrosoftAuth.finish(session)
        val store = LauncherAccountStore.load()
        val others = store.accounts.filterNot { it.id == signedIn.id.toString() }
        LauncherAccountStore.save(Accounts(others + StoredAccount(signedIn.id.toString(), signedIn.username, true, signedIn.token), store.active))
    }

    fun cancelLogin(session: MicrosoftAuth.MicrosoftLoginSession) = MicrosoftAuth.cancel(session)
}
