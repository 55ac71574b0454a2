package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.client.resources.language.I18n
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.serverapi.ServerApiProtocol

/** Field state for the server edit screen. */
internal class ServerEditForm(server: ServerData?) {
    val initialAddress: String = server?.ip.orEmpty()
    val isNew: Boolean = server == null

    /**
     * Stored values are cut to 32 and 128 characters so both fields start within those lengths.
     */
    var name by mutableStateOf(server?.name.orEmpty().take(32).fieldValue())
    var address by mutableStateOf(initialAddress.take(128).fieldValue())
    var packStatus by mutableStateOf(server?.resourcePackStatus ?: ServerData.ServerPackStatus.PROMPT)
    var confirmingDelete by mutableStateOf(false)
    var finished = false

    /** Capture card is shown for non-LAN servers while capture is enabled. */
    val showCapture: Boolean = server?.isLan != true && LobbySceneStore.captureEnabled
    var captureDraft by mutableStateOf<Boolean?>(null)   // null = unchanged; written by applyCapture

    /** Folder card is hidden for LAN entries. */
    val showFolder: Boolean = server?.isLan != true
    var folder by mutableStateOf(server?.ip?.let { ServerFolders.folderOf(it) }.orEmpty())
    val folderNames: List<String> = ServerFolders.names()

    /** Address as typed (trimmed) — what the capture choice follows while creating. */
    val target: String get() = address.text.trim()
    val addressValid: Boolean get() = ServerAddress.isValidAddress(target)
    val displayName: String get() = name.text.ifEmpty { I18n.get("selectServer.defaultName") }
    val captureBlocked: Boolean get() = LobbySceneStore.serverPolicy(target) == ServerApiProtocol.ScenePolicy.DENY

    val captureOn: Boolean
        get() {
            // A DENY policy for the typed address forces capture off, whatever the draft holds.
            if (captureBlocked) return false
            // Editing an existing server edits its saved choice in place; adding follows the address.
            val key = if (isNew) target else initialAddress
            // With no draft, any saved choice except an explicit false counts as on, including no
            // saved choice at all.
            return captureDraft ?: (LobbySceneStore.serverChoice(key) != false)
        }

    fun applyCapture() {
        // A draft is ignored while capture is blocked, so the flow falls through to the carry-over
        // below.
        captureDraft?.takeIf { !captureBlocked }?.let { on ->
            // Only ever write an explicit opt-out; "on" clears it back to the default.
            LobbySceneStore.setServerChoice(target, if (on) null else false)
            return
        }
        // No explicit toggle: carry the saved choice over to a changed address.
        if (!isNew && target != initialAddress) {
            // A missing old choice copies over as null, clearing any choice the new address had;
            // the old address keeps its own.
            LobbySceneStore.setServerChoice(target, LobbySceneStore.serverChoice(initialAddress))
        }
    }
}
