// Stand-in for Minecraft's "Edit World" screen (host class, not rebuilt): the world's access, its
// name field and the callback (true when something changed); a rename it saves to the world; the backups it makes.
package net.minecraft.client.gui.screens.worldselection

import it.unimi.dsi.fastutil.booleans.BooleanConsumer
import java.util.concurrent.CompletableFuture
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.world.level.storage.LevelStorageSource
import org.apache.logging.log4j.LogManager
import org.melmevik.polyplus.mixin.client.access.WorldEditScreenAccessor

open class EditWorldScreen private constructor(
    private val levelAccess: LevelStorageSource.LevelStorageAccess,
    private val callback: BooleanConsumer,
    name: String,
) : Screen(Component.translatable("selectWorld.edit.title")), WorldEditScreenAccessor {
    private val nameEdit = EditBox(net.minecraft.client.gui.Font(), 0, 0, 200, 20, Component.translatable("selectWorld.enterName")).also { it.setValue(name) }

    // In the game Mixin merges WorldEditScreenAccessor into the screen; the stand-in launcher applies
    // no mixins, so the stand-in answers the accessor's members itself.
    override fun polyplusCallback(): BooleanConsumer = callback

    override fun polyplusLevelAccess(): LevelStorageSource.LevelStorageAccess = levelAccess

    override fun polyplusNameEdit(): EditBox = nameEdit

    override fun polyplusOnRename(name: String) = onRename(name)

    /** Renames the world in its level.dat, whose name the world lists show. */
    private fun onRename(name: String) {
        runCatching { levelAccess.renameLevel(name) }.onFailure { LOGGER.error("Failed to access world '{}'", levelAccess.levelId, it) }
        callback.accept(true)
    }

    override fun onClose() = callback.accept(false)

    companion object {
        private val LOGGER = LogManager.getLogger("EditWorldScreen")

        @JvmStatic
        fun create(minecraft: Minecraft, access: LevelStorageSource.LevelStorageAccess, callback: BooleanConsumer): EditWorldScreen =
            EditWorldScreen(access, callback, access.getSummary().levelName)

        /** Backs the world up off the client thread; completes with whether the backup failed. */
        @JvmStatic
        fun makeBackupAndShowToast(access: LevelStorageSource.LevelStorageAccess): CompletableFuture<Boolean> =
            CompletableFuture.supplyAsync {
                runCatching { access.makeWorldBackup() }.onFailure { LOGGER.warn("Failed to backup level {}", access.levelId, it) }.isFailure
            }

        @JvmStatic
        fun conditionallyMakeBackupAndShowToast(backup: Boolean, access: LevelStorageSource.LevelStorageAccess): CompletableFuture<Boolean> =
            if (backup) makeBackupAndShowToast(access) else CompletableFuture.completedFuture(false)
    }
}
