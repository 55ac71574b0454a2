// Stand-in for Minecraft's "back up before loading?" prompt (host class, not rebuilt): its two
// answers, shown as buttons, call the cancel callback or the proceed listener. MixinBackupConfirmScreen's
// constructor hook runs at the constructor's end on the callbacks it shadows, as Mixin merges it.
package net.minecraft.client.gui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.MixinBackupConfirmScreen
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

open class BackupConfirmScreen(
    /** The cancel callback and the proceed listener, under the intermediary names MixinBackupConfirmScreen shadows. */
    @JvmField protected var field_46858: Runnable,
    @JvmField protected var field_46857: Listener,
    title: Component,
    private val description: Component,
    private val promptForCacheErase: Boolean,
) : Screen(title) {
    /** The label of the proceed answer, when the caller names it (optimizing a world does). */
    private var proceedLabel: Component? = null

    init {
        val merged = MixinHandlers.shadowing(MixinBackupConfirmScreen(), "field_46858" to field_46858, "field_46857" to field_46857)
        MixinHandlers.call(merged, "polyplus\$answerOnce", CallbackInfo("<init>", false))
        field_46858 = MixinHandlers.shadowed(merged, "field_46858") as Runnable
        field_46857 = MixinHandlers.shadowed(merged, "field_46857") as Listener
    }

    constructor(onCancel: Runnable, onProceed: Listener, title: Component, description: Component, proceed: Component, promptForCacheErase: Boolean) :
        this(onCancel, onProceed, title, description, promptForCacheErase) {
        proceedLabel = proceed
    }

    fun interface Listener {
        fun proceed(backup: Boolean, eraseCache: Boolean)
    }

    @Composable
    override fun HostContent() {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            BasicText(title.string)
            BasicText(description.string)
            BasicText("[ Backup and ${proceedLabel?.string ?: "load"} ]", Modifier.clickable { field_46857.proceed(true, false) })
            BasicText("[ ${proceedLabel?.string ?: "Load"} ]", Modifier.clickable { field_46857.proceed(false, false) })
            BasicText("[ Cancel ]", Modifier.clickable { field_46858.run() })
        }
    }
}
