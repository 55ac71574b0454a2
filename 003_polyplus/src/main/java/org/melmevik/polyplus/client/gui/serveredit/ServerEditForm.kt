package org.melmevik.polyplus.client.gui.serveredit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import net.minecraft.class_1074
import net.minecraft.class_639
import net.minecraft.class_642

import org.melmevik.polyplus.client.lobby.LobbySceneStore
import org.melmevik.polyplus.client.serverapi.ServerApiProtocol

/** Mutable edit state for one dialog session. */
internal class ServerEditForm(server: class_642?) {
    /**
     * Left unclipped so an existing entry's stored capture choice is looked up under its original
     * address.
     */
    val initialAddress = server?.field_3761 ?: ""
    val isNew = server == null

    /**
     * Existing values start clipped to 32 characters for the name and 128 for the address.
     */
    var name by mutableStateOf(fieldValue((server?.field_3752 ?: "").take(32)))
    var address by mutableStateOf(fieldValue(initialAddress.take(128)))
    var packStatus by mutableStateOf(server?.method_2990() ?: class_642.class_643.field_3767)
    var confirmingDelete by mutableStateOf(false)
    val packOpen = mutableStateOf(false)
    var finished = false

    /**
     * Shown only when capture is enabled overall and method_2994 is not true.
     */
    val showCapture = server?.method_2994() != true && LobbySceneStore.captureEnabled
    /** Tri-state capture-scene override: null means inherit the stored per-server choice. */
    var captureDraft: Boolean? by mutableStateOf(null)

    /** Name from the field, or the default name when left blank. */
    val displayName: String
        get() = name.text.ifEmpty { class_1074.method_4662("selectServer.defaultName") }
    val addressValid: Boolean
        get() = class_639.method_36224(address.text)

    /** Whether the server policy currently denies capture for the draft address. */
    val captureBlocked: Boolean
        get() = LobbySceneStore.serverPolicy(address.text) == ServerApiProtocol.ScenePolicy.DENY

    /** Whether capture is effectively on for the underlying per-server policy. */
    val captureOn: Boolean
        get() = !captureBlocked && (captureDraft ?: (LobbySceneStore.serverChoice(if (isNew) address.text else initialAddress) != false))

    /** Store the draft capture choice for the address, or carry the old choice over to a changed address. */
    fun applyCapture() {
        val dest = address.text
        val draft = captureDraft
        when {
            // On is stored as null and off as false, matching captureOn, which treats anything but
            // false as on. Drafts are ignored while policy denies capture.
            draft != null && !captureBlocked ->
                LobbySceneStore.setServerChoice(dest, if (draft) null else false)
            // The old address keeps its choice too; it is copied, not moved.
            !isNew && dest != initialAddress ->
                LobbySceneStore.setServerChoice(dest, LobbySceneStore.serverChoice(initialAddress))
        }
    }
}
