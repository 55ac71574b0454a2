package org.melmevik.polyplus.client.gui.screens.connection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.TranslatableContents

import org.melmevik.polyplus.client.gui.screens.ScreenShell
import org.melmevik.polyplus.client.gui.screens.ShellScreen
import org.melmevik.polyplus.client.utils.ClientPlatform
import org.melmevik.polyplus.mixin.client.access.ConnectionConnectScreenAccessor

/** The connecting flow, shown in place of `ConnectScreen`. The vanilla screen keeps ticking
 * underneath; its status key drives the steps shown on the card.
 *
 * Esc does not close it; a Cancel button is offered instead. Cancel aborts the connection vanilla
 * holds (through [ConnectionConnectScreenAccessor]) and returns to the parent screen. */
class ConnectingScreen(
    shell: ScreenShell,
    private val vanilla: ConnectScreen,
) : ShellScreen(shell, (vanilla as ConnectionConnectScreenAccessor).polyplusParent()) {

    /**
     * The same object as vanilla, seen through the accessor that reads and writes its private
     * connection state.
     */
    private val access = vanilla as ConnectionConnectScreenAccessor
    private val hold = SceneHold(this)
    private val server = ConnectionTarget.server
    private val heading = ConnectionTarget.title() ?: "Joining server"
    private val address = ConnectionTarget.subtitle()

    /**
     * Only 0 to 3 are set here, out of the 5 steps passed to ConnectionSteps.
     */
    private var step by mutableStateOf(0)
    private var label by mutableStateOf("")
    /** True once the connection is joining with the configuration packet listener in place. */
    private var landing by mutableStateOf(false)
    /** When the narrator last announced the join, ms. */
    private var lastNarration = -1L

    init {
        // Reading the status at construction lets the first frame show the current status rather
        // than step 0 with a blank label.
        readStatus()
    }

    override val title: String get() = heading
    override val closeOnEscape: Boolean get() = false
    override val chrome: Boolean get() = false

    /** Announces the join through the narrator, at most once every [NARRATION_DELAY_MS]. */
    private fun narrate() {
        val now = System.currentTimeMillis()
        // The first call always narrates because lastNarration starts at -1. After a narration at
        // t, calls up to t+2000 are skipped, and t+2001 narrates.
        if (now - lastNarration <= NARRATION_DELAY_MS) return
        lastNarration = now
        Minecraft.getInstance().narrator.saySystemNow(Component.translatable("narrator.joining"))
    }

    override fun init() {
        hold.attach(shell)
        super.init()
    }

    override fun removed() {
        hold.detach()
        super.removed()
    }

    override fun tick() {
        super.tick()
        // While leaving, only the hold is settled; the vanilla screen is no longer driven.
        if (hold.leaving) {
            hold.settle()
            return
        }
        // The vanilla tick runs first so readStatus sees the status set in this same tick.
        vanilla.tick()
        hold.tick()
        readStatus()
    }

    override fun extractRenderState(ctx: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, tickDelta: Float) {
        // The hold advances its frame before super paints; the veil goes on top afterwards.
        hold.frame()
        super.extractRenderState(ctx, mouseX, mouseY, tickDelta)
        hold.veil(ctx, width, height)
        narrate()
    }

    /** Maps the vanilla status key to a step and copies the status text into the label. */
    private fun readStatus() {
        val status = access.polyplusStatus()
        val connection = access.polyplusConnection()
        val reaching = connection != null ||
            access.polyplusChannelFuture() != null
        // A status that is not translatable gives a null key, so step keeps its last value.
        val key = (status.contents as? TranslatableContents)?.key
        when (key) {
            "connect.connecting" -> step = if (reaching) 1 else 0
            "connect.authorizing" -> step = 2
            "connect.encrypting" -> step = 2
            "connect.negotiating" -> step = 2
            "connect.joining" -> {
                // landing is only ever set to true here and never reset.
                step = 3
                if (connection?.packetListener
                    is ClientConfigurationPacketListenerImpl
                ) landing = true
            }
            "connect.transferring" -> step = if (reaching) 1 else 0
        }
        // A blank status keeps the previous label.
        label = status.string.ifBlank { label }
    }

    /** Aborts the vanilla connection attempt and leaves to the parent screen. */
    private fun cancel() {
        // Once leaving has started, further Cancel clicks do nothing.
        if (hold.leaving) return
        // Holding the vanilla screen's monitor keeps these abort steps together as one unit
        // against other code that locks the same object.
        synchronized(vanilla) {
            // The aborted flag is set before the future is cancelled and the connection is
            // dropped.
            access.polyplusSetAborted(true)
            access.polyplusChannelFuture()?.cancel(true)
            access.polyplusSetChannelFuture(null)
            access.polyplusConnection()?.disconnect(ConnectScreen.ABORT_CONNECTION)
        }
        // The switch to the parent screen waits for the hold's leave callback rather than
        // happening at once.
        hold.leave { ClientPlatform.setScreen(parent) }
    }

    /** While the scene is kept, the card is drawn inside the held scene frame. */
    @Composable
    override fun Content() = if (hold.kept) HeldSceneFrame(hold, landing) { Body() } else super.Content()

    @Composable
    override fun Body() {
        ConnectionCard(
            shell = shell,
            title = heading,
            server = server,
            subtitle = address,
            content = {
                ConnectionSteps(
                    label = label,
                    step = step,
                    total = 5,
                )
            },
            actions = {
                ConnectionAction(
                    label = CommonComponents.GUI_CANCEL.string,
                    onClick = ::cancel,
                )
            },
        )
    }

    internal fun terrainClaim() = TerrainCard.Claim(shell, heading, address, server, joining = true)

    private companion object {
        /** Minimum time between narrator announcements, ms; see [narrate]. */
        const val NARRATION_DELAY_MS = 2000L
    }
}
