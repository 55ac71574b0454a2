/*
 * Tests the lobby's shaders on the game side: a pipeline built on the mod's terrain or hologram
 * shader must compile on first request, and one on a missing shader must come back null. The
 * failure handler from MixinShaderManagerLobby, called directly with a compilation error, must
 * answer false for the lobby's own sky post effect and true for any other effect.
 */
package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.client.renderer.ShaderManager
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.gui.screens.client
import org.melmevik.polyplus.mixin.client.lobby.MixinShaderManagerLobby
import org.melmevik.polyplus.mixin.handler

/** The lobby's pipelines and post effects on the game's shader side. */
class LobbyShadersTest {
    /** A pipeline on the lobby's shader [shader], as LobbyPipelines builds its terrain and hologram ones. */
    private fun pipeline(shader: String) = Identifier.fromNamespaceAndPath("polyplus", shader).let {
        // The same identifier serves as both the vertex and the fragment shader, so one missing
        // shader file is enough to fail the whole pipeline.
        RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("polyplus", "pipeline/test_$shader"))
            .withVertexShader(it).withFragmentShader(it).build()
    }

    @Test
    fun `the lobby's pipelines compile from the shaders the mod ships the first time LobbyPipelines asks for them`() {
        // Called only so that the game client is running before any pipeline is compiled.
        client()
        // LobbyPipelines.usable's query.
        assertNotNull(RenderSystem.getCompiledPipelineNullable(pipeline("core/lobby_terrain")))
        assertNotNull(RenderSystem.getCompiledPipelineNullable(pipeline("core/lobby_hologram")))
        // A shader that is not shipped yields null from this nullable lookup rather than an
        // exception.
        assertNull(RenderSystem.getCompiledPipelineNullable(pipeline("core/lobby_missing")))
    }

    @Test
    fun `a lobby post effect that fails to compile keeps the shader packs, another's failure asks for recovery`() {
        val failure = ShaderManager.CompilationException("broken")
        // Calls the mixin's handler directly with a fresh manager, the fixed failure and the
        // effect id, and returns its answer.
        fun recovers(id: Identifier) = MixinShaderManagerLobby().handler("polyplus\$keepPacksOnLobbyFailure", ShaderManager(), failure, id)
        // False for the lobby's own sky effect: its failure leaves the shader packs as they are.
        assertEquals(false, recovers(LobbySky.POST_EFFECT))
        assertEquals(true, recovers(Identifier.fromNamespaceAndPath("minecraft", "blur")))
    }
}
