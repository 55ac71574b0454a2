package org.melmevik.polyplus.client.gui.pausescreen

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.achievement.StatsScreen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.MainMenuReplacement
import org.melmevik.polyplus.client.gui.screens.UiThread
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.drawn
import org.melmevik.polyplus.client.gui.screens.settings.SettingsPlatform
import org.melmevik.polyplus.client.gui.screens.openThroughGui
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.gui.widgets.ClockWidget
import org.melmevik.polyplus.client.gui.widgets.ShellWidgetRegistry
import org.melmevik.polyplus.client.gui.widgets.WidgetSurface
import org.melmevik.polyplus.client.network.http.SessionsApi
import org.melmevik.polyplus.client.party.PartyJoin
import org.melmevik.polyplus.client.social.SessionsRepository
import org.melmevik.polyplus.compat.readAgain
import org.melmevik.polyplus.compat.uninstall

/**
 * Each pause style shows its own layout (and no other list under it), with the widget column the player's
 * widgets stand in; the pointer reaches the stage (the avatar's gaze), the customise panel switches widgets and
 * the More menu's entries are labelled and open what they name; a join from the party bar asks over it to leave the world.
 */
class PauseLayoutsTest {
    @Test
    fun `each pause style lays its menu out in its own place, with the clock in the widget column, the party's prompts and a working More menu`() {
        val minecraft = client()
        val style = PolyPlusPauseConfig.pauseScreenStyle
        val widgets = PolyPlusPauseConfig.pauseWidgets
        val order = PolyPlusPauseConfig.pauseWidgetOrder
        val level = ClientLevel()
        val player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
        minecraft.loadLevel(level, "test")
        level.addEntity(player)
        minecraft.player = player
        // Switched on as the widget menu does it; no other built-in widget is available here.
        ShellWidgetRegistry.add(WidgetSurface.PAUSE, ClockWidget.id)
        try {
            for (shown in PauseScreenStyle.entries - PauseScreenStyle.VANILLA) {
                PolyPlusPauseConfig.pauseScreenStyle = shown
                val pause = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
                val ui = UiThread()
                val scene = ImageComposeScene(1600, 900, Density(1f), ui) { pause.HostContent() }
                val labels = try {
                    scene.render()
                    scene.sendPointerEvent(PointerEventType.Move, Offset(160f, 450f))
                    scene.render()
                    fun SemanticsNode.all(): Sequence<SemanticsNode> = sequenceOf(this) + children.asSequence().flatMap { it.all() }
                    scene.semanticsOwners.flatMap { it.rootSemanticsNode.all() }
                        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                } finally {
                    ui.drain()
                    scene.close()
                }
                assertTrue(labels.any { it.matches(Regex("\\d{1,2}:\\d{2}")) }, "$shown shows no clock among $labels")
                assertFalse("PolyPlus settings" in labels, "$shown draws the old menu under its layout: $labels")
                assertTrue(PauseStage.pointerX < -0.5, "the pointer at the left reached the stage at ${PauseStage.pointerX}")
                // The step-back column stands on the right, the quick dock at the bottom, the classic grid in the middle.
                val resume = pause.resumeBounds.center
                val placed = when (shown) {
                    PauseScreenStyle.COMPACT -> resume.y > 900 * 0.75f
                    PauseScreenStyle.CLASSIC -> abs(resume.x - 800) < 50 && resume.y < 450
                    else -> resume.x > 1600 * 0.6f
                }
                assertTrue(placed, "$shown put its resume button at $resume")
            }
            // The staged step-back's tag stands at the stage's tag spot, fractions of the window, not in its corner.
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.STEP_BACK
            val staged = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
            drawn({ staged.HostContent() }) {
                val tag = textBounds("You").minBy { it.top }
                assertTrue(staged.staged && abs(tag.center.x - PauseStage.tagX * 1600) < 160, "the avatar's tag at $tag")
            }
            // The world's frames stage the camera (MixinPauseCamera), which moves the tag spot to the avatar.
            repeat(20) { minecraft.gameRenderer.render(1f, 0L, true) }
            assertTrue(PauseStage.tagX != 0.30f || PauseStage.tagY != 0.30f, "the tag spot stays at its default")
            // Classic: the extras row below the grid takes a click (its Wardrobe opens the wardrobe).
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.CLASSIC
            val classic = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
            drawn({ classic.HostContent() }) { bounds("Wardrobe").center.let { tap(it.x, it.y) } }
            assertFalse(minecraft.screen is OneClientPauseScreen, "the Classic extras' Wardrobe left ${minecraft.screen}")
            // The game menu's Statistics, in the Classic grid's second row, opens its screen.
            val grid = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
            drawn({ grid.HostContent() }) { click("Statistics") }
            assertTrue(tickUntil { minecraft.screen is StatsScreen }, "Statistics opened ${minecraft.screen}")
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.STEP_BACK_FLAT
            ShellWidgetRegistry.remove(WidgetSurface.PAUSE, ClockWidget.id)
            val pause = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
            drawn({ pause.HostContent() }) {
                click("Customize")
                click("Clock")
                assertTrue(ShellWidgetRegistry.contains(WidgetSurface.PAUSE, ClockWidget.id))
                // A party card's join (through PauseHost) asks to leave this world first; Cancel stays.
                PauseHost.join(ServerData("P5 Hub", "pause.p5.example", ServerData.Type.OTHER))
                clickOnly("Cancel")
                assertNull(PartyJoin.pending)
                // Escape closes one layer a press, the topmost first: the style drop-down, the customise panel, then More.
                click("Style, Full")
                key(java.awt.event.KeyEvent.VK_ESCAPE)
                assertTrue(pause.customizeOpen && !shows("Classic"), "Escape over the style drop-down closed no layer or two")
                click("More")
                assertTrue(showsWhole("Vanilla pause menu"), "the More menu cuts its entries")
                key(java.awt.event.KeyEvent.VK_ESCAPE)
                assertTrue(!pause.customizeOpen && pause.moreOpen, "the first Escape closed no layer or two")
                key(java.awt.event.KeyEvent.VK_ESCAPE)
                assertTrue(minecraft.screen === pause && !pause.moreOpen, "Escape over More left ${minecraft.screen}")
                // Over the game settings panel too: an open drop-down list first, then the panel (the game's own Video page).
                uninstall("sodium")
                readAgain(SettingsPlatform, "sodium")
                pause.openGameSettings()
                click("Video")
                click("LINEAR") // Texture Filtering's drop-down
                key(java.awt.event.KeyEvent.VK_ESCAPE)
                assertTrue(pause.settingsOpen && !shows("ANISOTROPIC"), "Escape over a settings drop-down closed no layer or two")
                key(java.awt.event.KeyEvent.VK_ESCAPE)
                assertFalse(pause.settingsOpen, "the next Escape left the settings panel open")
                click("More")
                click("Vanilla pause menu")
            }
            assertFalse(minecraft.screen is OneClientPauseScreen, "the More menu's vanilla entry left ${minecraft.screen}")
        } finally {
            PartyJoin.cancel()
            PolyPlusPauseConfig.pauseScreenStyle = style
            PolyPlusPauseConfig.pauseWidgets = widgets
            PolyPlusPauseConfig.pauseWidgetOrder = order
            PolyPlusPauseConfig.save()
            ShellWidgetRegistry.invalidate()
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            // Out of the world at the title screen, as the game's disconnect ends, so the menu forgets the world.
            MainMenuReplacement.replaceLists(TitleScreen())
            PauseStage.onScreen(null)
            minecraft.setScreen(null)
        }
    }

    @Test
    fun `the Customize panel's options follow the pause style as it is when the panel opens`() {
        val style = PolyPlusPauseConfig.pauseScreenStyle
        val sections = Class.forName("org.melmevik.polyplus.client.gui.pausescreen.PauseCustomizeKt")
            .getDeclaredMethod("pauseOptionSections").apply { isAccessible = true }
        fun shown() = (sections.invoke(null) as List<*>).flatMap { (it as OptionSection).options.map { o -> o.id } }
        try {
            for (shownStyle in listOf(PauseScreenStyle.VANILLA, PauseScreenStyle.STEP_BACK, PauseScreenStyle.STEP_BACK_FLAT)) {
                PolyPlusPauseConfig.pauseScreenStyle = shownStyle
                val ids = shown()
                assertTrue(("flatPausePlayerPreview" in ids) == (shownStyle == PauseScreenStyle.STEP_BACK_FLAT), "$shownStyle: $ids")
                assertTrue(("spotlightCameraPan" in ids) == (shownStyle == PauseScreenStyle.STEP_BACK), "$shownStyle: $ids")
            }
        } finally {
            PolyPlusPauseConfig.pauseScreenStyle = style
        }
    }

    @Test
    fun `in a world, the party bar's world invite card asks to leave this world before joining, and Cancel stays`() {
        SignedInBackend("Alex", "Bea").use { services ->
            val (alex, bea) = services.accounts
            runBlocking {
                services.signInAs(bea)
                SessionsApi.invite("bea-world", alex.getProfileId().toString()).getOrThrow()
                services.signInAs(alex)
                SessionsRepository.loadIncoming()
            }
            val minecraft = client()
            minecraft.level = ClientLevel()
            try {
                val pause = openThroughGui(PauseScreen(true)) as OneClientPauseScreen
                drawn({ pause.HostContent() }) {
                    click("Join world")
                    assertTrue(shows("Leave this world?"))
                    clickOnly("Cancel")
                    assertNull(PartyJoin.pending)
                }
                assertTrue(SessionsRepository.incomingInvites.value.isNotEmpty())
            } finally {
                PartyJoin.cancel()
                minecraft.level = null
                PauseStage.onScreen(null)
                minecraft.setScreen(null)
            }
        }
    }
}
