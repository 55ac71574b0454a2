package org.melmevik.polyplus.client.gui.singleplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_03142757
import net.minecraft.unmapped.C_10696192
import net.minecraft.unmapped.C_22481487
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_90716798
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.host.HostWorldManager
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.LobbyWorldBackup
import org.melmevik.polyplus.client.gui.SocialNotices
import org.melmevik.polyplus.client.social.SocialErrors
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * The singleplayer actions for a world: creating one, playing, editing, backing up,
 * recreating and deleting.
 */
class SingleplayerFlows {

    /**
     * Fetched once when the flows object is constructed.
     */
    private val mc = Minecraft.m_20213497()

    /** Open the create-world screen on top of the current one. */
    fun create() {
        ClientPlatform.setScreen(C_90716798(ClientPlatform.currentScreen()))
    }

    /** Depart the lobby scene, then open [world]. */
    fun play(world: SingleplayerWorld) {
        // Guard against being called for a world that can't be played.
        if (!world.canPlay) return
        // Opening runs inside depart's callback rather than straight away.
        LobbyScene.depart { HostWorldManager.openWorld(world.id) }
    }

    /** Open the edit-world screen for [world]. */
    fun edit(world: SingleplayerWorld) {
        // Same reasoning as [play].
        if (!world.canEdit) return
        ClientPlatform.setScreen(C_10696192(ClientPlatform.currentScreen(), world.id))
    }

    /**
     * Back [world] up through [LobbyWorldBackup] off the render thread, then report
     * the result on the main thread.
     */
    fun backup(world: SingleplayerWorld) {
        if (!world.canBackup) return
        // Only the id is handed to the IO coroutine, not the world object.
        val id = world.id
        PolyPlusClient.SCOPE.launch(Dispatchers.IO) {
            // Any throwable from the write becomes a failed result, so it is reported instead of
            // escaping the coroutine.
            val result = runCatching { LobbyWorldBackup.write(id) }
            // Both notices are emitted on the main thread.
            ClientPlatform.runOnMain {
                result.onSuccess { name -> SocialNotices.emit("World backed up: $name") }
                    .onFailure { err ->
                        LOGGER.error("Failed to back up world {}", id, err)
                        SocialErrors.emit("Couldn't back up the world")
                    }
            }
        }
    }

    /**
     * Reopen the create-world screen seeded with [world]'s saved settings: read them
     * from the save, close its handle, and show the screen.
     */
    fun recreate(world: SingleplayerWorld) {
        if (!world.canRecreate) return
        // Any failure here is only logged; the current screen stays as it was.
        runCatching {
            val host = ClientPlatform.currentScreen()
            val wizard = C_90716798(host)
            val access = mc.m_98129977().m_46878601(world.id, false)
            val data = try { access.m_16306786() } finally { access.m_69780808() }
            wizard.m_72829637(data)
            ClientPlatform.setScreen(wizard)
        }.onFailure { LOGGER.error("Unable to recreate world", it) }
    }

    /** Ask for confirmation, then delete [world] and return to the current screen. */
    fun delete(world: SingleplayerWorld) {
        if (!world.canDelete) return
        // Captured before the dialog replaces it, so both answers return to the screen beneath the
        // dialog.
        val host = ClientPlatform.currentScreen()
        // Runs for both answers; only an accepted one deletes.
        val confirm = C_03142757 { accepted, _ ->
            if (accepted) {
                mc.m_98129977().m_05162239()
                mc.m_98129977().m_45678673(world.id)
            }
            ClientPlatform.setScreen(host)
        }
        ClientPlatform.setScreen(
            C_22481487(
                confirm,
                C_38554624.m_54126296("selectWorld.deleteQuestion"),
                C_38554624.m_54126296("selectWorld.deleteWarning", world.name),
                C_38554624.m_54126296("selectWorld.deleteButton"),
                C_38554624.m_54126296("gui.cancel"),
                0,
            ),
        )
    }
}
