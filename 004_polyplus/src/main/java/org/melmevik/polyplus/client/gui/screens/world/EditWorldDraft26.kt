/*
 * Adapts a class_524 screen and the level it exposes to the EditWorldDraft contract, so one world
 * can be shown and acted on. The world details come from a summary that is loaded once at
 * construction. If that load throws, each property backed by the summary falls back to zero, false
 * or null. Actions either work on the level directly or finish through the screen's callback with
 * a boolean that depends on the action. The init block comes first, so bindVanilla runs before the
 * summary and name are initialised.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.ui.graphics.ImageBitmap
import java.io.IOException
import java.nio.file.Files
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_370
import net.minecraft.class_405
import net.minecraft.class_4239
import net.minecraft.class_5218
import net.minecraft.class_524
import net.minecraft.class_527
import org.apache.commons.io.FileUtils
import org.melmevik.compose.backend.asComposeImageBitmap
import org.melmevik.compose.render.PolyBitmap
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldEditScreenAccessor

class EditWorldDraft26(private val screen: class_524) : EditWorldDraft {
    private val mc = class_310.method_1551()
    private val access = screen as WorldEditScreenAccessor
    private val level = access.polyplusLevelAccess()

    init {
        bindVanilla(screen)
    }

    // A summary that fails to load leaves the details empty instead of failing the screen.
    private val summary = runCatching {
        level.method_29584(level.method_54545())
    }.getOrNull()

    override val folder: String
        get() = level.method_27005()

    /**
     * The summary's name is used when it is present and non-empty. Otherwise the current text of
     * the name field is used. Either way the value is fixed at construction.
     */
    override val name: String = summary?.method_252()?.takeIf { it.isNotEmpty() }
        ?: access.polyplusNameEdit().method_1882()

    /**
     * The icon is decoded only on first access. A missing or non-regular file gives null. A read
     * failure is logged and also gives null. In contrast, hasIcon rechecks the file on every read.
     */
    override val icon: ImageBitmap? by lazy {
        val icon = level.method_27014().filter(Files::isRegularFile).orElse(null) ?: return@lazy null
        try {
            PolyBitmap.decode(Files.readAllBytes(icon))?.asComposeImageBitmap()
        } catch (error: IOException) {
            LOGGER.warn("Couldn't read icon for world {}", level.method_27005(), error)
            null
        }
    }

    override val hasIcon: Boolean
        get() = level.method_27014().filter(Files::isRegularFile).isPresent

    override val lastPlayed: Long
        get() = summary?.method_249() ?: 0L

    override val hardcore: Boolean
        get() = summary?.method_257() ?: false

    /**
     * The hardcore flag takes precedence. Otherwise the translation key is built from the suffix
     * returned by method_247().method_8381().
     */
    override val mode: String?
        get() = summary?.let {
            if (it.method_257()) {
                class_2561.method_43471("selectWorld.gameMode.hardcore").string
            } else {
                class_2561.method_43471("selectWorld.gameMode.${it.method_247().method_8381()}").string
            }
        }

    override val version: String?
        get() = summary?.method_258()?.string?.takeIf { it.isNotBlank() }

    override val commands: Boolean
        get() = summary?.method_259() ?: false

    override fun save(name: String) {
        // Blank names, including ones that are only whitespace, are ignored and no rename is
        // requested.
        if (name.isBlank()) return
        access.polyplusOnRename(name)
    }

    override fun cancel() {
        access.polyplusCallback().accept(false)
    }

    override fun resetIcon() {
        level.method_27014().ifPresent { FileUtils.deleteQuietly(it.toFile()) }
    }

    override fun openFolder() {
        val path = level.method_27010(class_5218.field_24188)
        openPath(path)
    }

    override fun backup() {
        val callback = access.polyplusCallback()
        val started = class_524.method_2701(level)
        // The callback receives the negation of the boolean that method_2701 returns.
        callback.accept(!started)
    }

    override fun delete() {
        val callback = access.polyplusCallback()
        try {
            // A failed delete is logged and reported through class_370, but the callback still
            // receives true afterwards.
            level.method_27015()
        } catch (error: IOException) {
            class_370.method_27025(mc, level.method_27005())
            LOGGER.error("Failed to delete world {}", level.method_27005(), error)
        }
        callback.accept(true)
    }

    override fun openBackups() {
        val path = mc.method_1586().method_236()
        // If method_47525 throws for the backups path, the method returns without opening
        // anything.
        try {
            class_4239.method_47525(path)
        } catch (e: IOException) {
            return
        }
        openPath(path)
    }

    override fun optimize() {
        val callback = access.polyplusCallback()
        // When backup is true, method_2701 runs on the level first. Then the screen from
        // class_527.method_27031 replaces the current one, receiving the callback and the
        // eraseCache flag.
        val listener = class_405.class_406 { backup, eraseCache ->
            if (backup) {
                class_524.method_2701(level)
            }
            ClientPlatform.setScreen(
                class_527.method_27031(
                    mc, callback, mc.method_1543(), level, eraseCache,
                )
            )
        }
        // The first lambda returns to this edit screen, so backing out of the confirmation never
        // invokes the callback.
        ClientPlatform.setScreen(
            class_405(
                { ClientPlatform.setScreen(screen) },
                listener,
                class_2561.method_43471("optimizeWorld.confirm.title"),
                class_2561.method_43471("optimizeWorld.confirm.description"),
                class_2561.method_43471("optimizeWorld.confirm.proceed"),
                true,
            )
        )
    }
}
