package org.melmevik.polyplus.mixin.client.nameplate.render

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.authlib.GameProfile
import com.mojang.blaze3d.vertex.PoseStack
import java.util.UUID
import kotlinx.coroutines.runBlocking
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.RemotePlayer
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.RenderType
import net.minecraft.client.renderer.entity.EntityRendererProvider
import net.minecraft.client.renderer.entity.player.AvatarRenderer
import net.minecraft.network.chat.Component
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.client.nameplate.NameplateWearers
import org.melmevik.polyplus.client.nameplate.engine.EngineNameplateDrawSource
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawList
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawSource
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawSources
import org.melmevik.polyplus.client.nameplate.render.NameplateDrawTag
import org.melmevik.polyplus.client.network.websocket.PolyConnection
import org.melmevik.polyplus.mixin.handler
import org.melmevik.polyplus.waitFor
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * The nameplate a player wears (from the backend) is drawn on their name tag: the player renderer binds it to
 * the player's render state (MixinNameTagBind), the tag plans it (MixinNameTagBegin), the tag's text draw measures
 * the name for it and draws its plate there (MixinNameTagCapture), and the frame's end lets it go
 * (MixinNameTagFrameEnd); the handlers are called as the merged renderers would.
 */
class NameTagPlateTest {
    /** The engine's draw source, but its plate is one quad under the measured name (the native renderer's isn't rebuilt). */
    private class PlateSource : NameplateDrawSource by EngineNameplateDrawSource {
        val measured = ArrayList<Pair<String, Int>>()
        var frames = 0

        override fun prepare(tag: NameplateDrawTag, out: NameplateDrawList): Boolean = true.also { out.reset() }

        override fun measured(tag: NameplateDrawTag) {
            measured += tag.profileName to tag.nameWidth
        }

        override fun draw(tag: NameplateDrawTag, out: NameplateDrawList) = out.rect(tag.nameX - 1, -1, tag.nameX + tag.nameWidth, 9, 0xC0202020.toInt(), 1)

        override fun endFrame() {
            frames++
        }
    }

    @Test
    fun `a worn nameplate is drawn under the player's name on their name tag`() {
        SignedInBackend().use { services ->
            val alex = UUID.randomUUID()
            services.backend.publishCosmetic(62, "nameplate", "Silver Plate", "nameplate", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(alex, 62, "nameplate")
            runBlocking { CosmeticCatalog.loadCatalog(true) }
            val minecraft = Minecraft.getInstance()
            val level = ClientLevel()
            val player = RemotePlayer(level, GameProfile(alex, "Alex")).also(level::addEntity)
            val engine = NameplateDrawSources.current
            val plates = PlateSource()
            fun ci() = CallbackInfo("handler", true)
            try {
                PolyConnection.reconnect()
                waitFor { services.backend.realtime.isOnline(services.steve.getProfileId()!!) }
                minecraft.loadLevel(level, "join")
                waitFor { NameplateWearers.resolve(alex) != null }
                NameplateDrawSources.current = plates

                val renderer = AvatarRenderer(EntityRendererProvider.Context(), false)
                val state = renderer.createRenderState().also { renderer.extractRenderState(player, it, 1f) }
                MixinNameTagBind().handler("polyplus\$bindNameTag", player, state, 1f, ci())
                val buffers = MultiBufferSource.BufferSource()
                val name = Component.literal("Alex")
                // The tag as the renderer draws it: its text, through walls and then in front, each draw through the capture.
                MixinNameTagBegin().handler("polyplus\$planNameTag", state, name, PoseStack(), buffers, LIGHT, Operation<Void> {
                    for (mode in listOf(Font.DisplayMode.SEE_THROUGH, Font.DisplayMode.NORMAL)) MixinNameTagCapture().handler(
                        "polyplus\$drawNameText", minecraft.font, name, -12f, 0f, -1, false, Matrix4f(), buffers, mode, 0, LIGHT, Operation<Void> { null },
                    )
                    null
                })
                MixinNameTagFrameEnd().handler("polyplus\$endNameTagFrame", ci())

                assertEquals(listOf("Alex" to 24), plates.measured)
                assertEquals(4, buffers.buffered()[RenderType.method_49045()], "the plate's quad")
                assertEquals(1, plates.frames)
            } finally {
                NameplateDrawSources.current = engine
                minecraft.loadLevel(null, "test")
                CosmeticCatalog.removeRemote(alex)
            }
        }
    }

    private companion object {
        const val LIGHT = 0xF000F0
    }
}
