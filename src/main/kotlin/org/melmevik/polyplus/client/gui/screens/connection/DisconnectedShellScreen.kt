package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mojang.blaze3d.Blaze3D

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmLinkScreen
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.DisconnectedScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import net.minecraft.network.DisconnectionDetails
import net.minecraft.network.chat.Component

import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.launcher.SessionRefresh
import org.melmevik.polyplus.client.launcher.SessionRefreshPrompt
import org.melmevik.polyplus.client.network.p2p.P2PSessionManager
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.ConnectionDisconnectedScreenAccessor

/**
 * The disconnect/kick screen, shown in the shared scaffold. While the scene is held (via
 * [SceneHold]) the body renders inside the held frame; otherwise it renders plainly.
 */
@Suppress("AccessorVisibility")
public class DisconnectedShellScreen(shell: ScreenShell, public val vanilla: DisconnectedScreen) :
    ShellScreen(shell, (vanilla as ConnectionDisconnectedScreenAccessor).polyplusParent()) {

    private val access = vanilla as ConnectionDisconnectedScreenAccessor
    override val title: String get() = vanilla.title.string
    public override val closeOnEscape: Boolean get() = false
    override val chrome: Boolean get() = false

    private val details: DisconnectionDetails = access.polyplusDetails()
    private val prompt: SessionRefreshPrompt? = SessionRefresh.createPrompt()
    private val promptButton: Button? = prompt?.let { current ->
        Button.builder(current.label()) { current.onPress() }
            .width(200)
            .build()
    }

    private val hold = SceneHold(this)

    /** The server we were connected to, or null when unknown or when it was the backend-sync address. */
    private val server: ServerData? =
        ConnectionTarget.server?.takeIf { it.ip != "127.6.6.6" }
    private val serverName: String? = server?.let { ConnectionTarget.title() }

    // Button-derived state observed by the Compose card, synced each tick.
    private var refreshLabel by mutableStateOf<String?>(null)
    private var refreshEnabled by mutableStateOf(false)

    // Whether the P2P session can be rejoined. Observed by the card; re-sampled each tick.
    private var canRejoin by mutableStateOf(P2PSessionManager.canRejoin())

    /**
     * The initializer runs after every property above it, so the prompt and its button already
     * exist here.
     */
    init {
        // Binds the session-refresh prompt to its button on this screen.
        if (prompt != null && promptButton != null) prompt.attach(promptButton, this)
        // Seed the label before the first tick so the first composition already shows the refresh
        // action.
        syncPrompt()
    }

    override fun init() {
        // The hold is attached before super.init() and detached before super.removed(), so it
        // covers the screen's whole lifetime.
        hold.attach(shell)
        super.init()
    }

    public override fun removed() {
        hold.detach()
        super.removed()
    }

    public override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // Frame is advanced before the content renders, and the veil comes last so it is drawn
        // over everything else.
        hold.frame()
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
        hold.veil(ctx, width, height)
    }

    override fun tick() {
        super.tick()
        // Settle runs before tick on every tick; keep this order.
        hold.settle()
        hold.tick()
        syncPrompt()
        // Re-sampled every tick; when it becomes true, Rejoin appears and Leave loses its
        // emphasis.
        canRejoin = P2PSessionManager.canRejoin()
    }

    /** Mirrors the session-refresh prompt's button label/activity into composable state. */
    private fun syncPrompt() {
        // Without a prompt, refreshLabel stays null and the refresh action is never shown.
        val btn = promptButton ?: return
        refreshLabel = btn.message.string
        refreshEnabled = btn.active
    }

    /**
     * The screen change goes through the hold rather than happening directly.
     */
    internal fun leave() = hold.leave {
        // Without multiplayer access head to the title screen; otherwise back to the parent.
        if (Minecraft.getInstance().allowsMultiplayer()) ClientPlatform.setScreen(parent)
        else ClientPlatform.setScreen(TitleScreen())
    }

    internal fun reconnect() {
        // Reconnecting needs both a known server and a parent screen; if either is missing, this
        // does nothing.
        val s = server ?: return
        val parent = parent ?: return
        ConnectScreen.startConnecting(parent, Minecraft.getInstance(), ServerAddress.parseString(s.ip), s, false, null)
    }

    /**
     * Matches the destination chosen in leave(): the parent's button text with multiplayer, or "to
     * title" without it.
     */
    private fun leaveLabel(): String =
        if (Minecraft.getInstance().allowsMultiplayer()) access.polyplusButtonText().string
        else Component.translatable("gui.toTitle").string

    @Composable
    public override fun Content() {
        // When the scene is not held, this falls back to the shell's default content.
        if (hold.kept) HeldSceneFrame(hold) { Body() } else super.Content()
    }

    @Composable
    public override fun Body() {
        ConnectionCard(
            shell,
            title,
            server,
            serverName,
            content = { ConnectionMessage(details.reason().string) },
        ) {
            // Optional actions (bug report link, report folder, session refresh), then Rejoin,
            // Reconnect and Leave.
            details.bugReportLink().orElse(null)?.let { uri ->
                ConnectionAction(Component.translatable("gui.report_to_server").string) {
                    ConfirmLinkScreen.confirmLinkNow(this@DisconnectedShellScreen, uri, false)
                }
            }
            details.report().orElse(null)?.let { reportFile ->
                ConnectionAction(Component.translatable("gui.open_report_dir").string) {
                    // Opens the directory that contains the report, not the report file itself.
                    Blaze3D.openPath(reportFile.parent)
                }
            }
            refreshLabel?.let { label ->
                ConnectionAction(label, enabled = refreshEnabled) { prompt?.onPress() }
            }
            // Rejoin the P2P world when the session allows it, styled as the emphasized action.
            if (canRejoin) {
                ConnectionAction("Rejoin world", primary = true) { P2PSessionManager.rejoin() }
            }
            // Reconnect only when the server is known.
            server?.let { s ->
                ConnectionAction(Component.translatable("polyplus.reconnect").string) { reconnect() }
            }
            // While the P2P world can be rejoined, the leave button is not emphasized.
            ConnectionAction(leaveLabel(), primary = !canRejoin) { leave() }
        }
    }
}
