/*
 * Adapts an existing edit-world screen (C_10696192) to EditWorldDraft. At construction it casts
 * the screen to WorldLegacyEditAccessor to get the folder name and parent screen, and asks the
 * storage from Minecraft.m_20213497 for that folder's data once. Displayed values come from that
 * cached data and fall back to the folder name, 0, false or null when it is absent. Cancel, save
 * and delete each end by showing the parent screen. Icon reset, backup and optimize do nothing and
 * report themselves unavailable.
 */
package org.melmevik.polyplus.client.gui.screens.world

import androidx.compose.ui.graphics.ImageBitmap

import java.io.File

import net.minecraft.client.Minecraft
import net.minecraft.unmapped.C_10696192
import net.minecraft.unmapped.C_38554624
import net.minecraft.unmapped.C_64676926
import net.minecraft.unmapped.C_98861173

import org.melmevik.oneconfig.api.platform.v1.DesktopHelper
import org.melmevik.oneconfig.utils.v1.Multithreading
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.WorldLegacyEditAccessor

class EditWorldDraft189(
    screen: C_10696192,
) : EditWorldDraft {
    private val mc = Minecraft.m_20213497()
    private val access = screen as WorldLegacyEditAccessor
    private val storage: C_98861173 = mc.m_98129977()
    override val folder: String = access.polyplusWorldName()
    /**
     * runCatching turns any exception from the lookup into null, so every later read goes through
     * data?. The lookup runs once, so later changes on disk are not reflected.
     */
    private val data: C_64676926? = runCatching { storage.m_18055305(folder) }.getOrNull()

    override val name: String = data?.m_90700428() ?: folder
    override val icon: ImageBitmap? get() = null
    override val hasIcon: Boolean get() = false
    override val lastPlayed: Long get() = data?.m_17895930() ?: 0L
    override val hardcore: Boolean get() = data?.m_54777902() == true
    /**
     * With no data the mode is null. When m_54777902 is true, the hardcore key is translated.
     * Otherwise the key is "selectWorld.gameMode." plus m_51006294, so a value X gives
     * "selectWorld.gameMode.X".
     */
    override val mode: String? get() = data?.let {
        if (it.m_54777902()) C_38554624.m_54126296("selectWorld.gameMode.hardcore")
        else C_38554624.m_54126296("selectWorld.gameMode." + it.m_64376781().m_51006294())
    }
    override val version: String? get() = null
    override val commands: Boolean get() = data?.m_51405140() == true

    // Not available on this version; the matching actions below are no-ops.
    override val canResetIcon: Boolean get() = false
    override val canBackup: Boolean get() = false
    override val canOptimize: Boolean get() = false

    override fun cancel() {
        ClientPlatform.setScreen(access.polyplusParent())
    }

    override fun save(name: String) {
        // A blank or whitespace-only name returns without touching storage and keeps the screen
        // open. Otherwise the trimmed name is stored, so "  A  " becomes "A".
        if (name.trim().isEmpty()) return
        storage.m_84108631(folder, name.trim())
        ClientPlatform.setScreen(access.polyplusParent())
    }

    override fun resetIcon() {}

    override fun openFolder() {
        // The path is <f_25803373>/saves/<folder>, and it is opened through Multithreading.submit
        // rather than on the calling thread.
        val dir = File(File(mc.f_25803373, "saves"), folder)
        Multithreading.submit { DesktopHelper.open(dir) }
    }

    override fun backup() {}

    override fun openBackups() {}

    override fun optimize() {}

    override fun delete() {
        // m_05162239 is called on storage before m_45678673(folder). Only after both does the
        // screen return to the parent.
        storage.m_05162239()
        storage.m_45678673(folder)
        ClientPlatform.setScreen(access.polyplusParent())
    }
}
