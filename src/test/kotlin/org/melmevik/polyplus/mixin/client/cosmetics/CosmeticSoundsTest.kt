package org.melmevik.polyplus.mixin.client.cosmetics

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.mojang.blaze3d.audio.SoundBuffer
import java.util.concurrent.CompletableFuture
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.cosmetics.render.CosmeticSoundLibrary
import org.melmevik.polyplus.mixin.handler

/** The game's sound buffer library, as MixinCosmeticSounds wraps it. */
class CosmeticSoundsTest {
    @Test
    fun `a cosmetic's sound is buffered by the cosmetic library and other sounds by the game`() {
        val vanilla = CompletableFuture.completedFuture<SoundBuffer>(null)
        val asked = mutableListOf<Any?>()
        val original = Operation<CompletableFuture<SoundBuffer>> { args -> asked += args[0]; vanilla }
        CosmeticSoundLibrary.register("test_wings", ByteArray(64) { 1 })
        try {
            // The sound polyplus:cosmetic/test_wings is read from this file, as the game asks the library for it.
            val location = Identifier("polyplus", "sounds/cosmetic/test_wings.ogg")
            val own = MixinCosmeticSounds().handler("polyplus\$cosmeticSound", location, original) as CompletableFuture<*>
            assertTrue(asked.isEmpty(), "the game was asked for a cosmetic's sound")
            // Not a valid Ogg stream: the library refuses it rather than the game loading nothing.
            assertTrue(own.isCompletedExceptionally)

            val step = Identifier("minecraft", "sounds/step/grass1.ogg")
            assertSame(vanilla, MixinCosmeticSounds().handler("polyplus\$cosmeticSound", step, original))
            assertEquals(listOf<Any?>(step), asked)
        } finally {
            CosmeticSoundLibrary.release("test_wings")
        }
    }
}
