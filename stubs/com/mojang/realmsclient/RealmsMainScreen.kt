// Stand-in for the Realms client's main screen (host library, not rebuilt): the screen it was opened
// from and the static calls other screens use (refresh the list and invites, play a realm, name a
// game mode). Playing needs the address the Realms service hands out, which isn't on this machine.
// It implements RealmsMainScreenAccessor, as the game's class does once the config's accessors are applied.
package com.mojang.realmsclient

import com.mojang.realmsclient.client.RealmsError
import com.mojang.realmsclient.dto.RealmsServer
import com.mojang.realmsclient.exception.RealmsServiceException
import com.mojang.realmsclient.gui.screens.RealmsGenericErrorScreen
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.melmevik.polyplus.mixin.client.access.RealmsMainScreenAccessor
import net.minecraft.world.level.GameType

class RealmsMainScreen(private val lastScreen: Screen?) : Screen(Component.literal("Realms")), RealmsMainScreenAccessor {
    override fun `polyplus$lastScreen`(): Screen? = lastScreen

    override fun onClose() = Minecraft.getInstance().setScreen(lastScreen)

    companion object {
        @JvmStatic
        fun refreshServerList() = Minecraft.getInstance().realmsDataFetcher().serverListUpdateTask.reset()

        @JvmStatic
        fun refreshPendingInvites() = Minecraft.getInstance().realmsDataFetcher().pendingInvitesTask.reset()

        @JvmStatic
        fun play(server: RealmsServer?, parent: Screen) {
            if (server == null) return
            Minecraft.getInstance().setScreen(
                RealmsGenericErrorScreen(RealmsServiceException(RealmsError(503, "Couldn't connect to ${server.name ?: "the realm"}: the Realms service isn't reachable")), parent)
            )
        }

        /** "Hardcore" for a hardcore realm, else the mode's name. */
        @JvmStatic
        fun getGameModeComponent(gameMode: Int, hardcore: Boolean): Component =
            if (hardcore) Component.translatable("gameMode.hardcore") else GameType.byId(gameMode).longDisplayName

        /** Intermediary names of the calls above. */
        @JvmStatic
        fun method_53793() = refreshServerList()

        @JvmStatic
        fun method_53792() = refreshPendingInvites()

        @JvmStatic
        fun method_20853(server: RealmsServer?, parent: Screen) = play(server, parent)

        @JvmStatic
        fun method_64834(gameMode: Int, hardcore: Boolean): Component = getGameModeComponent(gameMode, hardcore)
    }
}
