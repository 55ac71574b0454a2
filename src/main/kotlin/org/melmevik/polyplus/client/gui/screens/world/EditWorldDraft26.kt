/*
 * Adapts a vanilla edit-world screen to EditWorldDraft, using a mixin accessor to reach the
 * screen's level storage access, name field, rename hook and result callback. Display properties
 * come from a level summary read once at construction, and the icon comes from the level's icon
 * file. Actions act on the level storage and usually end by reporting through the screen's
 * callback. Optimizing is different: it first shows a backup confirmation screen and then opens
 * the optimize screen.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.ui.graphics.ImageBitmap
import java.io.IOException
import java.nio.file.Files
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.toasts.SystemToast
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen
import net.minecraft.world.level.storage.LevelResource
import net.minecraft.world.level.storage.LevelStorageSource
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldEditScreenAccessor

class EditWorldDraft26(private val screen: EditWorldScreen) : EditWorldDraft {
    private val mc = Minecraft.getInstance()
    private val access = screen as WorldEditScreenAccessor
    private val level: LevelStorageSource.LevelStorageAccess = access.polyplusLevelAccess()

    /**
     * Kotlin runs initializers in declaration order, so this binding happens before the summary
     * below is read.
     */
    init {
        bindVanilla(screen)
    }

    /**
     * Any failure while reading the summary leaves it null, and then every summary-based property
     * falls back to 0L, false or null.
     */
    private val summary = runCatching { level.fixAndGetSummary() }.getOrNull()

    /**
     * An empty level name falls back to the current text of the screen's name field.
     */
    override val name: String = summary?.levelName?.takeIf { it.isNotEmpty() } ?: access.polyplusNameEdit().value
    /**
     * Decoded once, on first access. It is null when there is no regular icon file, when decoding
     * returns null, or when reading throws IOException.
     */
    override val icon: ImageBitmap? by lazy {
        val path = level.iconFile.filter { Files.isRegularFile(it) }.orElse(null) ?: return@lazy null
        try {
            PolyBitmap.decode(Files.readAllBytes(path))?.asComposeImageBitmap()
        } catch (error: IOException) {
            LOGGER.warn("Couldn't read icon for world {}", level.levelId, error)
            null
        }
    }
    override val folder: String get() = level.levelId
    /**
     * Checked again on each access, unlike the cached icon above, so it reflects resetIcon right
     * away.
     */
    override val hasIcon: Boolean get() = level.iconFile.filter { Files.isRegularFile(it) }.isPresent
    override val lastPlayed: Long get() = summary?.lastPlayed ?: 0L
    override val hardcore: Boolean get() = summary?.isHardcore ?: false
    /**
     * Hardcore takes priority over the stored game mode when choosing the label key.
     */
    override val mode: String? get() = summary?.let {
        if (it.isHardcore) net.minecraft.network.chat.Component.translatable("selectWorld.gameMode.hardcore").string
        else net.minecraft.network.chat.Component.translatable("selectWorld.gameMode.${it.gameMode.getName()}").string
    }
    override val version: String? get() = summary?.worldVersionName?.string?.takeIf { it.isNotBlank() }
    override val commands: Boolean get() = summary?.hasCommands() ?: false

    override fun save(name: String) {
        // A blank name is ignored without calling the rename hook or the callback.
        if (name.isBlank()) return
        access.polyplusOnRename(name)
    }
    override fun cancel() { access.polyplusCallback().accept(false) }

    override fun resetIcon() { level.iconFile.ifPresent { org.apache.commons.io.FileUtils.deleteQuietly(it.toFile()) } }
    override fun openFolder() { openPath(level.getLevelPath(LevelResource.ROOT)) }
    override fun backup() {
        val callback = access.polyplusCallback()
        // Using the client as the executor runs the callback on the client thread, with true
        // meaning the backup succeeded.
        EditWorldScreen.makeBackupAndShowToast(level).thenAcceptAsync({ failed -> callback.accept(!failed) }, mc)
    }
    override fun delete() {
        val callback = access.polyplusCallback()
        try {
            level.deleteLevel()
        } catch (error: IOException) {
            SystemToast.onWorldDeleteFailure(mc, level.levelId)
            LOGGER.error("Failed to delete world {}", level.levelId, error)
        }
        // The callback receives true even after a failed delete, once the failure toast and log
        // entry are done.
        callback.accept(true)
    }
    override fun openBackups() {
        val path = mc.levelSource.getBackupPath()
        // If the backups directory cannot be created, nothing is opened.
        try { net.minecraft.util.FileUtil.createDirectoriesSafe(path) } catch (_: java.io.IOException) { return }
        openPath(path)
    }
    override fun optimize() {
        val callback = access.polyplusCallback()
        // The listener gets the user's backup and erase-cache choices. The backup is made only if
        // chosen, and the optimize screen opens on the client thread once it completes.
        val confirm = net.minecraft.client.gui.screens.BackupConfirmScreen.Listener { backup, eraseCache ->
            EditWorldScreen.conditionallyMakeBackupAndShowToast(backup, level).thenAcceptAsync({
                ClientPlatform.setScreen(
                    net.minecraft.client.gui.screens.worldselection.OptimizeWorldScreen.create(
                        mc, callback, mc.fixerUpper, level, eraseCache
                    )
                )
            }, mc)
        }
        ClientPlatform.setScreen(
            net.minecraft.client.gui.screens.BackupConfirmScreen(
                { ClientPlatform.setScreen(screen) },
                confirm,
                net.minecraft.network.chat.Component.translatable("optimizeWorld.confirm.title"),
                net.minecraft.network.chat.Component.translatable("optimizeWorld.confirm.description"),
                net.minecraft.network.chat.Component.translatable("optimizeWorld.confirm.proceed"),
                true
            )
        )
    }
}
