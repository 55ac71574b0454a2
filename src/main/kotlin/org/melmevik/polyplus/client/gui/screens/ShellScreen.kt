package org.melmevik.polyplus.client.gui.screens

import androidx.compose.runtime.Composable
import java.nio.file.Path
import net.minecraft.class_437
import org.melmevik.oneconfig.api.ui.v1.platform.OneConfigComposeScreen
import org.melmevik.polyplus.client.gui.screens.packs.PackDrops
import org.melmevik.polyplus.client.gui.screens.world.WorldShellScreen
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * A full-window screen drawn by OneConfig, placed in the lobby, at the main menu, or over an
 * active world according to its [shell].
 */
abstract class ShellScreen(
    override val shell: ScreenShell,
    parent: class_437?,
) : OneConfigComposeScreen(parent = parent), ScreenHost {
    abstract val title: String

    /** Whether this screen has chrome; only a screen with chrome is switchable. */
    open val chrome: Boolean get() = true

    open val revealLift: Boolean get() = true

    /** Whether the switch may follow this screen. A world screen in the lobby shell may not. */
    internal val switchable: Boolean get() =
        chrome && (this !is WorldShellScreen || shell != ScreenShell.Lobby)

    /**
     * Claims the vanilla screen hint once, on first read, if this screen is switchable.
     */
    internal val switchHint by lazy { switchable && VanillaScreenHint.claim() }

    /** Only an in-game shell pauses the game. */
    open val pausesGame: Boolean get() = shell == ScreenShell.InGame

    /**
     * Blur, like the default dimming below, is on only in the in-game shell.
     */
    override val blurBackground: Boolean
        get() = shell == ScreenShell.InGame

    override val dimBackground: Boolean
        get() = shell == ScreenShell.InGame

    /**
     * The panorama is drawn everywhere except in the lobby shell while the lobby scene is showing.
     */
    open val panoramaBackground: Boolean
        get() = shell != ScreenShell.Lobby || !LobbyScene.showing()

    /**
     * Dropped files are offered to PackDrops first; vanilla handling runs only when drop returns
     * false.
     */
    override fun method_29638(files: List<Path>) {
        if (!PackDrops.drop(files)) super.method_29638(files)
    }

    /**
     * Returns to the screen this one was opened over, passing null on when there was none.
     */
    override fun back() {
        ClientPlatform.setScreen(parent)
    }

    override fun open(screen: class_437?) {
        ClientPlatform.setScreen(screen)
    }

    @Composable
    abstract fun Body()

    /**
     * Subclasses fill Body; overriding Content instead removes the ShellFrame around it.
     */
    @Composable
    override fun Content() {
        ShellFrame(this, title) { Body() }
    }
}
