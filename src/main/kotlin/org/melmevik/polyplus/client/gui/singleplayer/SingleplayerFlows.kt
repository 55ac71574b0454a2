/*
 * Opens the vanilla world screens (create, play, edit, backup, recreate, delete) for a
 * SingleplayerWorld. Each action except create first checks the matching capability flag on the
 * world. Each action captures the current screen as a Runnable that switches back to it, before
 * showing a screen of its own. Edit, backup and recreate go through openAccess, which reports its
 * own failures. Once openAccess succeeds, each of them is responsible for closing the
 * LevelStorageAccess it returned.
 */
package org.melmevik.polyplus.client.gui.singleplayer

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.client.gui.screens.GenericMessageScreen
import net.minecraft.client.gui.screens.NoticeWithLinkScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen
import net.minecraft.client.gui.screens.worldselection.WorldCreationContext
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component
import net.minecraft.world.level.LevelSettings
import net.minecraft.world.level.storage.LevelSummary

/**
 * The vanilla world flows for the Singleplayer tab: each one builds the same
 * screen the vanilla world list's buttons would, for the [SingleplayerWorld]
 * the tab passes in, and returns to the host screen when done.
 */
class SingleplayerFlows {

    /**
     * Fetched once, when the instance is constructed.
     */
    private val mc: Minecraft = Minecraft.getInstance()

    /** Where every vanilla world flow returns to: the screen that was open when
     * the flow started. */
    private fun returnToHost(): Runnable {
        // The host is read when this method is called, not when the Runnable runs. That is why
        // every action calls it before replacing the screen; calling it afterwards would return to
        // the flow's own screen.
        val host = org.melmevik.polyplus.client.utils.ClientPlatform.currentScreen()
        return Runnable { org.melmevik.polyplus.client.utils.ClientPlatform.setScreen(host) }
    }

    /**
     * Symlinked saves get vanilla's warning notice instead of the requested action.
     */
    private fun showSymlinkNotice(back: Runnable) {
        org.melmevik.polyplus.client.utils.ClientPlatform.setScreen(
            NoticeWithLinkScreen.createWorldSymlinkWarningScreen(back),
        )
    }

    /** The pre-edit step shared by edit, backup and recreate: a data-read screen,
     * then a validated world access. Null = the failure was already reported and
     * handled (an I/O error, or a symlinked save). */
    private fun openAccess(
        world: SingleplayerWorld,
        back: Runnable,
    ): net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess? {
        // The data-read message stays up while validation runs, and until the caller or back
        // replaces it.
        mc.setScreenAndShow(GenericMessageScreen(Component.translatable("selectWorld.data_read")))
        return try {
            mc.levelSource.validateAndCreateAccess(world.id)
        } catch (error: java.io.IOException) {
            // The access was never created, so there is nothing to close. The toast and log report
            // the failure, and back returns to the host.
            SystemToast.onWorldAccessFailure(mc, world.id)
            LOGGER
                .error("Failed to access level {}", world.id, error)
            back.run()
            null
        } catch (error: net.minecraft.world.level.validation.ContentValidationException) {
            // Validation failed on the save's contents, which this code treats as a symlinked
            // save. It shows the symlink notice and returns null.
            LOGGER
                .warn("{}", error.message)
            showSymlinkNotice(back)
            null
        }
    }

    fun create() {
        net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
            .openFresh(mc, returnToHost())
    }

    fun play(world: SingleplayerWorld) {
        // A world without the flag is ignored silently; the same pattern applies to edit, backup,
        // recreate and delete.
        if (!world.canPlay) return
        val back = returnToHost()
        // The symlink check comes before depart, so a symlinked save never leaves the lobby scene.
        if (world.summary is LevelSummary.SymlinkLevelSummary) {
            showSymlinkNotice(back)
            return
        }
        // Leave the lobby scene before the world opens.
        org.melmevik.polyplus.client.lobby.LobbyScene.depart {
            mc.createWorldOpenFlows().openWorld(world.id, back)
        }
    }

    fun edit(world: SingleplayerWorld) {
        if (!world.canEdit) return
        val back = returnToHost()
        // A null result means openAccess has already shown the toast or the notice and run back.
        val source = openAccess(world, back) ?: return
        val screen =
            try {
                // From here the edit screen owns the access. Its close callback releases it, then
                // returns to the host. The three catches below cover I/O and NBT failures raised
                // while the world data is read, and each one hands off to failEdit.
                EditWorldScreen.create(
                    mc,
                    source,
                ) {
                    source.safeClose()
                    back.run()
                }
            } catch (error: java.io.IOException) {
                failEdit(world, source, back, error)
                return
            } catch (error: net.minecraft.nbt.NbtException) {
                failEdit(world, source, back, error)
                return
            } catch (error: net.minecraft.nbt.ReportedNbtException) {
                failEdit(world, source, back, error)
                return
            }
        org.melmevik.polyplus.client.utils.ClientPlatform
            .setScreen(screen)
    }

    /** Edit's failure path: release the access, report the failure, and go back. */
    private fun failEdit(
        world: SingleplayerWorld,
        source: net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess,
        back: Runnable,
        error: Exception,
    ) {
        // The access is released before back runs, so the host screen never appears while the
        // level is still held open.
        source.safeClose()
        SystemToast.onWorldAccessFailure(mc, world.id)
        LOGGER
            .error("Failed to load world data {}", world.id, error)
        back.run()
    }

    fun backup(world: SingleplayerWorld) {
        if (!world.canBackup) return
        val back = returnToHost()
        // Nothing replaces the data-read screen here, so it stays visible until the backup future
        // completes and back runs.
        val source = openAccess(world, back) ?: return
        // The access stays open across the backup; it is released on the client
        // thread once the backup finishes.
        EditWorldScreen
            .makeBackupAndShowToast(source)
            .thenAcceptAsync(
                {
                    source.safeClose()
                    back.run()
                },
                mc,
            )
    }

    fun recreate(world: SingleplayerWorld) {
        if (!world.canRecreate) return
        val back = returnToHost()
        // Read before openAccess swaps in the data-read screen, so this is the same screen that
        // back restores.
        val host = org.melmevik.polyplus.client.utils.ClientPlatform.currentScreen()
        val access = openAccess(world, back) ?: return
        try {
            // use closes the access whether recreateFrom returns or throws. The creator screen
            // gets only copied data: the settings, the context and the temporary pack folder. Any
            // exception, including one from validate, ends in the alert below, whose button runs
            // back.
            access.use { recreateFrom(it, back, host) }
        } catch (error: Exception) {
            LOGGER
                .error("Unable to recreate world", error)
            org.melmevik.polyplus.client.utils.ClientPlatform.setScreen(
                net.minecraft.client.gui.screens.AlertScreen(
                    back,
                    Component.translatable("selectWorld.recreate.error.title"),
                    Component.translatable("selectWorld.recreate.error.text"),
                ),
            )
        }
    }

    private fun recreateFrom(
        access: net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess,
        back: Runnable,
        host: Screen?,
    ) {
        // Reads the level data through the open access and returns a pair of the level settings
        // and the world creation context.
        val recreated = mc.createWorldOpenFlows().recreateWorldData(access)
        val settings: LevelSettings = recreated.first
        val context: WorldCreationContext = recreated.second
        // Temporary copy of the world's data packs for the creator screen.
        val dataPackDir =
            net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
                .createTempDataPackDirFromExistingWorld(
                    access.getLevelPath(
                        net.minecraft.world.level.storage.LevelResource.DATAPACK_DIR,
                    ),
                    mc,
                )
        // Runs after the temporary pack copy is made. If it throws, the failure reaches the alert
        // in recreate.
        context.validate()

        fun open() {
            org.melmevik.polyplus.client.utils.ClientPlatform.setScreen(
                net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
                    .createFromExisting(mc, back, settings, context, dataPackDir),
            )
        }
        // Worlds using the old customized preset need confirmation first. Proceed opens the
        // creator; Cancel goes back to the host.
        if (!context.options().isOldCustomizedWorld) {
            open()
            return
        }
        org.melmevik.polyplus.client.utils.ClientPlatform.setScreen(
            net.minecraft.client.gui.screens.ConfirmScreen(
                {
                    if (it) open() else back.run()
                },
                Component.translatable("selectWorld.recreate.customized.title"),
                Component.translatable("selectWorld.recreate.customized.text"),
                CommonComponents.GUI_PROCEED,
                CommonComponents.GUI_CANCEL,
            ),
        )
    }

    fun delete(world: SingleplayerWorld) {
        if (!world.canDelete) return
        // Captured before the ConfirmScreen below replaces the host screen.
        val back = returnToHost()
        // On agreement a progress screen is shown while the level is deleted.
        org.melmevik.polyplus.client.utils.ClientPlatform.setScreen(
            net.minecraft.client.gui.screens.ConfirmScreen(
                { agreed ->
                    if (agreed) {
                        org.melmevik.polyplus.client.utils.ClientPlatform
                            .setScreen(net.minecraft.client.gui.screens.ProgressScreen(true))
                        // The deletion runs inside the confirm callback, while the progress screen
                        // is shown. back.run() follows in both branches, so the host comes back
                        // after a deletion or on cancel.
                        deleteLevel(world)
                    }
                    back.run()
                },
                Component.translatable("selectWorld.deleteQuestion"),
                Component.translatable("selectWorld.deleteWarning", world.name),
                Component.translatable("selectWorld.deleteButton"),
                CommonComponents.GUI_CANCEL,
            ),
        )
    }

    private fun deleteLevel(world: SingleplayerWorld) {
        try {
            // The access comes from createAccess rather than validateAndCreateAccess, so no
            // content validation runs before deletion. use closes the access afterwards. An I/O
            // failure shows a toast and is logged, and the caller still runs back.
            mc.levelSource.createAccess(world.id).use { it.deleteLevel() }
        } catch (error: java.io.IOException) {
            SystemToast.onWorldDeleteFailure(mc, world.id)
            LOGGER
                .error("Failed to delete world {}", world.id, error)
        }
    }
}
