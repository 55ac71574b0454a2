/*
 * Holds the editable state of one server entry form, seeded from an existing server or left empty
 * for a new one. Compose mutable state fields hold the user's edits, while getters recompute the
 * trimmed target address, its validity, the display name and the capture status on each read.
 * Capture state is looked up in the lobby scene store by the current target for new servers and by
 * the original address for existing ones. applyCapture writes the chosen capture setting back
 * under the target address once editing is done.
 */
package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.melmevik.polyplus.client.featured.ServerFolders
import org.melmevik.polyplus.client.lobby.LobbyI18n
import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.lobby.LobbyServerAddress
import org.melmevik.polyplus.client.lobby.LobbyServerData
import org.melmevik.polyplus.client.serverapi.ServerApiProtocol

internal class ServerEditForm(server: LobbyServerData?) {
    val initialAddress = server?.ip ?: ""
    val isNew = server == null

    /**
     * Seeded text is capped at 32 characters for the name and 128 for the address before being
     * wrapped by fieldValue.
     */
    var name by mutableStateOf(fieldValue((server?.name ?: "").take(32)))
    var address by mutableStateOf(fieldValue(initialAddress.take(128)))

    var packStatus by mutableStateOf(server?.resourcePackStatus ?: LobbyServerData.ServerPackStatus.PROMPT)
    var confirmingDelete by mutableStateOf(false)
    var finished = false

    /**
     * The capture toggle is hidden for LAN servers and whenever capture is globally disabled.
     */
    val showCapture = (server == null || !server.isLan) && LobbySceneStore.captureEnabled
    var captureDraft by mutableStateOf<Boolean?>(null)

    val showFolder = server == null || !server.isLan
    var folder by mutableStateOf(server?.ip?.let(ServerFolders::folderOf) ?: "")
    val folderNames = ServerFolders.names()

    val target: String get() = address.text.trim()
    val addressValid get() = LobbyServerAddress.isValidAddress(target)
    val displayName: String get() = if (name.text.isEmpty()) LobbyI18n.get("selectServer.defaultName") else name.text

    /**
     * A DENY policy for the trimmed address forces captureOn to false and makes applyCapture
     * ignore any draft.
     */
    val captureBlocked: Boolean get() = LobbySceneStore.serverPolicy(target) == ServerApiProtocol.ScenePolicy.DENY

    // Without a draft, capture is on unless the stored choice is explicitly false.
    val captureOn: Boolean get() = !captureBlocked && (captureDraft ?: (LobbySceneStore.serverChoice(if (isNew) target else initialAddress) != false))

    fun applyCapture() {
        val draft = captureDraft
        when {
            // A draft of true stores null rather than true, so "on" is kept as the absence of a
            // choice, while false stores false.
            draft != null && !captureBlocked -> LobbySceneStore.setServerChoice(target, if (draft) null else false)
            // Carry the stored choice over to the changed address.
            !isNew && target != initialAddress -> LobbySceneStore.setServerChoice(
                target,
                LobbySceneStore.serverChoice(initialAddress),
            )
        }
    }
}
