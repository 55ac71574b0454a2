/*
 * Checks two ways PolyPlus keeps animation mods off the poses it drives. The first test calls the
 * avatar renderer mixin's handler by hand on a render state that records what it is given. That
 * handler must clear the entity for a lobby avatar and keep it for a world player. The second test
 * reloads resources twice and checks that Entity Model Features ends up with exactly one pause
 * condition. Each test installs or registers the mod first and removes it in a finally block, so
 * later tests in the same client do not see it.
 */
package org.melmevik.polyplus.compat

import com.mojang.authlib.GameProfile
import dev.tr7zw.notenoughanimations.access.ExtendedLivingRenderState
import java.util.UUID
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.impl.launch.knot.KnotClient
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.player.LocalPlayer
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.client.resources.DefaultPlayerSkin
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.gui.screens.readModsAgain
import org.melmevik.polyplus.client.lobby.LobbyAvatar
import org.melmevik.polyplus.client.lobby.LobbySlot
import org.melmevik.polyplus.mixin.client.cosmetics.MixinAvatarRenderer
import org.melmevik.polyplus.mixin.handler
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import traben.entity_model_features.EMFAnimationApi

/**
 * The player renderer takes a lobby avatar's render state away from Not Enough Animations, so the lobby's pose stands; a
 * player in the world stays its. Entity Model Features is told to leave players holding PolyPlus's poses alone.
 */
class NotEnoughAnimationsCompatTest {
    /**
     * Stands in for the render state Not Enough Animations extends: it records the last entity
     * passed to setEntity instead of acting on it.
     */
    private class State : AvatarRenderState(), ExtendedLivingRenderState {
        /**
         * Null either before any call or after the handler has cleared the entity.
         */
        var handed: LivingEntity? = null
        override fun setEntity(entity: LivingEntity?) {
            handed = entity
        }
    }

    /**
     * Not Enough Animations only counts as present once its mod container is added, so the mixin's
     * compat branch runs.
     */
    @Test
    fun `a lobby avatar's render state is handed to Not Enough Animations without its entity`() {
        // Starts the client only once per JVM; tests that run later reuse it.
        if (!PolyPlusClient.initialized) KnotClient.start()
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("notenoughanimations", "Not Enough Animations", "1.9.0")))
        // The try ensures the fake mod is removed even if an assertion fails.
        try {
            val level = ClientLevel()
            val id = UUID.randomUUID()
            val avatar = LobbyAvatar(level, GameProfile(id, "Alex"), "Alex", false, LobbySlot(Vec3(0.5, 64.0, 0.5), 0f)) { DefaultPlayerSkin.get(id) }
            val player = LocalPlayer(level, GameProfile(UUID.randomUUID(), "Steve"))
            // Mimics the renderer: the entity is set first, as extraction would, and then the
            // mixin handler runs. What is left in handed is whatever the handler decided to pass
            // on.
            fun extracted(who: AbstractClientPlayer) = State().also {
                it.setEntity(who)
                MixinAvatarRenderer().handler("polyplus\$bindEmoteState", who, it, 1f, CallbackInfo("handler", true))
            }.handed
            assertNull(extracted(avatar), "the lobby avatar's state")
            assertSame(player, extracted(player), "the world player's state")
        } finally {
            // Takes the entry out of the loader's private mods map by reflection, so later tests
            // see Not Enough Animations as absent.
            @Suppress("UNCHECKED_CAST")
            (FabricLoader::class.java.getDeclaredField("mods").apply { isAccessible = true }.get(loader) as MutableMap<String, *>).remove("notenoughanimations")
        }
    }

    /**
     * Two reloads rebuild the player renderers twice. single() then fails if the condition were
     * added on each reload.
     */
    @Test
    fun `Entity Model Features is given the pause condition once, as the player renderers are made`() {
        val minecraft = if (PolyPlusClient.initialized) Minecraft.getInstance() else KnotClient.start()
        install("entity_model_features")
        // Re-reads the mod flags, because the install happens after the flags were first read.
        readModsAgain("entityModelFeatures" to "entity_model_features")
        try {
            minecraft.reloadResourcePacks()
            minecraft.reloadResourcePacks()
            val condition = EMFAnimationApi.pauseConditions.single()
            // A plain player doing no emote must not be paused, so Entity Model Features still
            // animates it.
            assertEquals(false, condition.apply(LocalPlayer(ClientLevel(), GameProfile(UUID.randomUUID(), "Steve"))), "a player in no emote")
        } finally {
            uninstall("entity_model_features")
            // Reads the flags again after uninstalling, so the flag goes back to absent for later
            // tests.
            readModsAgain("entityModelFeatures" to "entity_model_features")
        }
    }
}
