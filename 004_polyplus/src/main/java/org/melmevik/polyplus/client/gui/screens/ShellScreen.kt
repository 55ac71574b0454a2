package org.melmevik.polyplus.client.gui.screens

import androidx.compose.runtime.Composable
import net.minecraft.unmapped.C_85740840
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.gui.screens.world.WorldShellScreen
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * A composable PolyPlus screen drawn inside the [ShellFrame] modal.
 *
 * The frame owns the chrome and -- with [shell] -- the Back navigation, so [Body] draws only its content.
 */
abstract class ShellScreen(
    final override val shell: ScreenShell,
    val parent: C_85740840?,
) : OneConfigComposeScreen(parent = parent), ScreenHost {

    /**
     * Handed to ShellFrame by Content as the modal's heading.
     */
    abstract val title: String

    /** Whether the frame draws its chrome; also required for [switchable]. */
    open val chrome: Boolean get() = true

    /**
     * Whether the modal lifts as it is revealed.
     */
    open val revealLift: Boolean get() = true

    /**
     * This screen listed in the game-mode switcher: only with chrome, and the world shell
     * not from the lobby, so the lobby's switcher shows game modes alone.
     */
    internal val switchable: Boolean
        get() = chrome && (this !is WorldShellScreen || shell != ScreenShell.Lobby)

    /** Whether to show the switcher hint; claimed once, on first read, and only when [switchable]. */
    internal val switchHint: Boolean by lazy { switchable && VanillaScreenHint.claim() }

    /** Pauses the game only in-game. */
    open val pausesGame: Boolean get() = shell == ScreenShell.InGame

    /**
     * Blur behind the modal, in-game only.
     */
    override val blurBackground: Boolean
        get() = shell == ScreenShell.InGame

    /**
     * Darken the world behind the modal, in-game only.
     */
    open val dimBackground: Boolean
        get() = shell == ScreenShell.InGame

    /**
     * Paint our own panorama behind the modal, except in the lobby while its scene is showing.
     */
    open val panoramaBackground: Boolean
        get() = shell != ScreenShell.Lobby || !LobbyScene.showing()

    /**
     * Returns to parent; a null parent is passed to setScreen as null.
     */
    override fun back() = ClientPlatform.setScreen(parent)

    /**
     * Goes straight to the given screen, without going back to parent first.
     */
    override fun open(screen: C_85740840?) = ClientPlatform.setScreen(screen)

    @Composable
    abstract fun Body()

    /**
     * Overriding this instead of Body drops the frame and the Back navigation it provides.
     */
    @Composable
    open fun Content() = ShellFrame(this, title) { Body() }
}
