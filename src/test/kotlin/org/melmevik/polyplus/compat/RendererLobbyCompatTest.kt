package org.melmevik.polyplus.compat

import dev.zelo.renderscale.RenderScale
import java.nio.file.Files
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.irisshaders.iris.Iris
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.lobby.midnightFeed
import org.melmevik.polyplus.client.lobby.shader.LobbyRevealGlsl
import org.melmevik.polyplus.compat.iris.IrisAccess
import org.melmevik.polyplus.compat.iris.IrisLobbyReveal
import org.melmevik.polyplus.compat.iris.IrisProbe

/**
 * The lobby's frames keep FullBright, Sodium, EntityCulling, RenderScale and Iris to its scene (Iris builds it a
 * pipeline with no Distant Horizons and with the reveal, and draws it through that); a world's frames let them decide.
 */
class RendererLobbyCompatTest {
    @Test
    fun `the lobby's frames hold the renderer mods to its scene and Iris draws it on its own pipeline, a world's frames let them decide`() {
        val minecraft = client()
        val loader = FabricLoader.getInstance()
        // Sodium and Iris at versions the compat is tested with.
        val mods = arrayOf("sodium", "iris", "distanthorizons", "entityculling", "renderscale", "fullbright")
        mods.forEach { loader.addMod(ModContainer(ModMetadata(it, it, mapOf("sodium" to "0.9.0", "iris" to "1.11.0")[it] ?: "1.0.0"))) }
        // Iris starts with the pack its config names: a terrain program, whose depth of field the player switched on.
        val shaders = Files.createDirectories(loader.gameDir.resolve("shaderpacks/Lens/shaders"))
        Files.writeString(shaders.resolve("gbuffers_terrain.vsh"), "#version 120\nvarying vec4 color;\nvoid main() {\n    color = gl_Color;\n    gl_Position = ftransform();\n}\n")
        Files.writeString(shaders.resolve("gbuffers_terrain.fsh"), "#version 120\n//#define DOF\nvarying vec4 color;\nvoid main() {\n    gl_FragData[0] = color;\n}\n")
        Files.writeString(loader.gameDir.resolve("shaderpacks/Lens.txt"), "DOF=true\n")
        val config = Files.writeString(Files.createDirectories(loader.configDir).resolve("iris.properties"), "shaderPack=Lens\n")
        Iris.onInitializeClient()
        // Iris drops the pipelines built before the pack loaded (an earlier test's, with none).
        val manager = Iris.getPipelineManager().also { IrisAccess.pipelines(it).clear() }
        val scale = RenderScale.INSTANCE.apply { scale = 0.5 }
        val extractor = minecraft.levelExtractor
        extractor.sections.fogEnd = 96f
        val frame = minecraft.gameRenderer.gameRenderState()
        try {
            assertTrue(IrisProbe.bridge()!!.packDepthOfField())
            // The lobby's scene is built (Iris builds its pipeline) and shown.
            val handle = LobbyApi.start("bundled:lush_cave", midnightFeed, LobbyMode.EMBEDDED).get()
            try {
                assertTrue(tickUntil { handle.phase() != LobbyPhase.LOADING })
                handle.setVisible(true)
                val lobby = IrisAccess.pipelines(manager)[NamespacedId("polyplus", "lobby")] as IrisRenderingPipeline
                assertFalse(lobby.dhCompat.active)
                assertTrue(LobbyRevealGlsl.UNIFORM in lobby.sodiumTerrainPrograms.getValue("gbuffers_terrain").vertexSource!!)
                assertTrue(IrisLobbyReveal.ready())

                // Its frames, on its pipeline: no full bright, Sodium searches past the fog, nothing is culled, no DH, RenderScale native.
                repeat(2) { minecraft.runTick(true) }
                assertSame(lobby, manager.pipelineNullable)
                assertEquals(0f, frame.lightmapRenderState.brightness)
                assertEquals(minecraft.options.renderDistance * 16f, extractor.searchDistance)
                assertEquals(0, extractor.cullableEntities)
                assertFalse(extractor.irisDrawsDh)
                assertEquals(1.0, scale.getRenderScaleFactor())
                assertEquals(minecraft.window.width, scale.renderTarget?.width)
            } finally {
                handle.stop()
            }

            // A world's frame: FullBright brightens, Sodium stops at the fog, EntityCulling may cull the player, Iris's own pipeline draws DH, RenderScale scales.
            val level = ClientLevel()
            minecraft.loadLevel(level, "test")
            minecraft.player = LocalPlayer().apply { snapTo(0.5, 64.0, 0.5, 0f, 0f) }.also(level::addEntity)
            minecraft.runTick(true)
            val world = manager.pipelineNullable as IrisRenderingPipeline
            assertTrue(world.dhCompat.active)
            assertFalse(LobbyRevealGlsl.UNIFORM in world.sodiumTerrainPrograms.getValue("gbuffers_terrain").vertexSource!!)
            assertEquals(1f, frame.lightmapRenderState.brightness)
            assertEquals(96f, extractor.searchDistance)
            assertEquals(1, extractor.cullableEntities)
            assertTrue(extractor.irisDrawsDh)
            assertEquals((minecraft.window.width * 0.5).toInt(), scale.renderTarget?.width)
        } finally {
            minecraft.player = null
            minecraft.loadLevel(null, "test")
            scale.scale = 1.0
            extractor.sections.fogEnd = Float.POSITIVE_INFINITY
            Iris.loadedPack = null
            IrisAccess.pipelines(manager).clear()
            Files.delete(config)
            uninstall(*mods)
        }
    }
}
