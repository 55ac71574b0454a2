package org.melmevik.polyplus.compat

import dev.zelo.renderscale.RenderScale
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.irisshaders.iris.Iris
import net.irisshaders.iris.compat.dh.DHCompat
import net.irisshaders.iris.pipeline.IrisRenderingPipeline
import net.irisshaders.iris.shaderpack.DimensionId
import net.irisshaders.iris.shaderpack.ShaderPack
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId
import net.irisshaders.iris.shaderpack.programs.ProgramSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.EntityType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyMode
import org.melmevik.polyplus.api.lobby.LobbyPhase
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.client.gui.screens.tickUntil
import org.melmevik.polyplus.client.lobby.LobbyScene
import org.melmevik.polyplus.client.lobby.midnightFeed
import org.melmevik.polyplus.client.lobby.shader.LobbyRevealGlsl
import org.melmevik.polyplus.compat.iris.IrisAccess
import org.melmevik.polyplus.compat.iris.IrisLobbyReveal
import org.melmevik.polyplus.compat.iris.IrisProbe

/** C1: while the lobby shows or renders, Sodium, EntityCulling, RenderScale and Iris keep to its scene (Iris builds it a pipeline with no Distant Horizons and with the reveal); in a world they decide. */
class RendererLobbyCompatTest {
    private val terrain = ProgramSource(
        "gbuffers_terrain",
        "#version 120\nvarying vec4 color;\nvoid main() {\n    color = gl_Color;\n    gl_Position = ftransform();\n}\n",
        null, null, null,
        "#version 120\nvarying vec4 color;\nvoid main() {\n    gl_FragData[0] = color;\n}\n",
    )

    @Test
    fun `renderer mods follow the lobby's scene and Iris builds its pipeline without Distant Horizons`() {
        val minecraft = client()
        val loader = FabricLoader.getInstance()
        val mods = listOf(ModMetadata("sodium", "Sodium", "0.9.0"), ModMetadata("iris", "Iris", "1.11.0"), ModMetadata("distanthorizons", "Distant Horizons", "2.3.0"))
        mods.forEach { loader.addMod(ModContainer(it)) }
        val swappedIn = LobbyScene::class.java.getDeclaredField("swappedIn").apply { isAccessible = true }
        Iris.loadedPack = ShaderPack(null, listOf(terrain))
        val scale = RenderScale().apply { scale = 0.5 }
        try {
            assertNotNull(IrisProbe.bridge())
            // In a world: Sodium stops at the fog, EntityCulling culls, RenderScale scales, Iris's pipeline draws DH.
            val sections = RenderSectionManager(minecraft.options.renderDistance).apply { fogEnd = 96f }
            val entity = Entity(EntityType.PLAYER)
            assertEquals(96f, sections.getSearchDistance())
            assertFalse(dev.tr7zw.entityculling.NMSCullingHelper.ignoresCulling(entity))
            assertFalse(dev.tr7zw.entityculling.util.NMSCullingHelper.ignoresCulling(entity))
            assertEquals(0.5, scale.getRenderScaleFactor())
            val manager = Iris.getPipelineManager()
            val world = manager.preparePipeline(DimensionId.OVERWORLD) as IrisRenderingPipeline
            assertTrue(world.dhCompat.active)
            assertFalse(LobbyRevealGlsl.UNIFORM in world.sodiumTerrainPrograms.getValue("gbuffers_terrain").vertexSource!!)

            // The lobby's scene is built (Iris builds its pipeline) and shown: RenderScale renders it at the native size.
            val handle = LobbyApi.start("bundled:lush_cave", midnightFeed, LobbyMode.EMBEDDED).get()
            try {
                assertTrue(tickUntil { handle.phase() != LobbyPhase.LOADING })
                handle.setVisible(true)
                assertEquals(1.0, scale.getRenderScaleFactor())
                scale.updateDynamicScale()
                assertEquals(minecraft.window.width, scale.renderTarget?.width)
                val lobby = IrisAccess.pipelines(manager)[NamespacedId("polyplus", "lobby")] as IrisRenderingPipeline
                assertFalse(lobby.dhCompat.active)
                assertTrue(LobbyRevealGlsl.UNIFORM in lobby.sodiumTerrainPrograms.getValue("gbuffers_terrain").vertexSource!!)
                assertTrue(IrisLobbyReveal.ready())

                // Its frame, on its pipeline: Sodium searches the whole distance, nothing is culled, no DH.
                swappedIn.set(LobbyScene, true)
                IrisAccess.setPipeline(manager, lobby)
                assertEquals(minecraft.options.renderDistance * 16f, sections.getSearchDistance())
                assertTrue(dev.tr7zw.entityculling.NMSCullingHelper.ignoresCulling(entity))
                assertTrue(dev.tr7zw.entityculling.util.NMSCullingHelper.ignoresCulling(entity))
                assertFalse(DHCompat.checkFrame())
                assertFalse(DHCompat.hasRenderingEnabled())
            } finally {
                swappedIn.set(LobbyScene, false)
                IrisAccess.setPipeline(manager, world)
                handle.stop()
            }
            // The lobby gone, RenderScale's own factor and Iris's own DH checks are back.
            assertEquals(0.5, scale.getRenderScaleFactor())
            assertTrue(DHCompat.checkFrame())
            assertTrue(DHCompat.hasRenderingEnabled())
        } finally {
            Iris.loadedPack = null
            @Suppress("UNCHECKED_CAST")
            val loaded = FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>
            mods.forEach { loaded.remove(it.id) }
        }
    }
}
