/*
 * Builds a level with a LocalPlayer at (0.5, 64, 0.5), selects the STEP_BACK pause style and opens
 * a pause screen through MixinGui, which must hand on a OneClientPauseScreen. It then drives the
 * mixins one after another: culling across two updates, the renderer's stage stepper over 40
 * frames, the camera placement and the hand sink on a fresh PoseStack. They share PauseStage,
 * which the test enters first and resets last, along with the style, player, level and screen.
 */
package org.melmevik.polyplus.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.blaze3d.vertex.PoseStack
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.PolyPlusPauseConfig
import org.melmevik.polyplus.client.gui.pausescreen.OneClientPauseScreen
import org.melmevik.polyplus.client.gui.pausescreen.PauseScreenStyle
import org.melmevik.polyplus.client.gui.pausescreen.PauseStage
import org.melmevik.polyplus.mixin.client.MixinGui
import org.melmevik.polyplus.mixin.client.pause.MixinPauseCamera
import org.melmevik.polyplus.mixin.client.pause.MixinPauseCulling
import org.melmevik.polyplus.mixin.client.pause.MixinPauseHand
import org.melmevik.polyplus.mixin.client.pause.MixinPauseRenderer
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** The step-back pause pulls the camera back from the player's eyes, sinks the hands and regraphs the culling. */
class PauseCameraTest {
    /**
     * Records where the handler places the camera, and ignores rotation.
     */
    private class Camera : MixinPauseCamera() {
        var placed: Vec3? = null
        override fun setRotation(yaw: Float, pitch: Float) {}
        override fun setPosition(pos: Vec3) {
            placed = pos
        }
    }

    @Test
    fun `the step-back pause moves the camera off the eyes, sinks the hands and regraphs once`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        val style = PolyPlusPauseConfig.pauseScreenStyle
        val player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }
        val level = ClientLevel()
        minecraft.loadLevel(level, "test")
        level.addEntity(player)
        minecraft.player = player
        try {
            PolyPlusPauseConfig.pauseScreenStyle = PauseScreenStyle.STEP_BACK
            val opened = mutableListOf<Screen>()
            // The Operation collects the screen the handler passes on instead of opening it.
            MixinGui().handler("polyplus\$replaceScreen", PauseScreen(true), Operation<Void> { opened += it[0] as Screen; null })
            assertTrue(opened.single() is OneClientPauseScreen, "opened: $opened")
            // The step-back screen's first init stages the shot (its capture of the vanilla buttons needs the game's widgets).
            assertTrue(PauseStage.enter())

            // Counts invalidate calls and does nothing else.
            val culling = object : MixinPauseCulling() {
                var invalidated = 0
                override fun invalidate() {
                    invalidated++
                }
            }
            // Two updates in a row must invalidate only once, so a repeated update for the same
            // stage does not regraph again.
            val update = { culling.handler("polyplus\$regraphStagedCamera", CallbackInfo("update", true)) }
            update()
            update()
            assertTrue(culling.invalidated == 1, "invalidated ${culling.invalidated} times")

            // Forty renders 15 ms apart, about 600 ms of wall time, give the stage time to move
            // the camera back.
            repeat(40) {
                MixinPauseRenderer().handler("polyplus\$stepPauseStage", CallbackInfo("render", true))
                Thread.sleep(15)
            }
            val eyes = player.getEyePosition(1f)
            val camera = Camera()
            // Gives the handler the followed player, its eye position and both eye heights, so
            // that without the stage the camera would stay at the eyes.
            camera.field("entity", player)
            camera.field("position", eyes)
            camera.field("eyeHeight", player.eyeHeight)
            camera.field("eyeHeightOld", player.eyeHeight)
            camera.handler("polyplus\$pauseStage", 1f, CallbackInfo("alignWithEntity", false))
            val placed = camera.placed
            // The camera must sit more than one block from the eyes, that is, at a squared
            // distance above 1.
            assertTrue(placed != null && placed.distanceToSqr(eyes) > 1.0, "camera at $placed, eyes at $eyes")

            val pose = PoseStack()
            MixinPauseHand().handler("polyplus\$sinkHand", CallbackInfo("submitHandsWithItems", false), pose)
            // m31 is the y translation of the pose matrix, so a negative value means the hands
            // were pushed down.
            assertTrue(pose.last().pose().m31() < 0f, "hands at ${pose.last().pose().m31()}")
        } finally {
            PolyPlusPauseConfig.pauseScreenStyle = style
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            // Leaves the pause stage, so later tests do not start with the camera staged.
            PauseStage.onScreen(null)
            minecraft.setScreen(null)
        }
    }
}
