/*
 * Gives the signed-in profile a granted nameplate on the backend, makes a local player with that
 * profile the game's player, and calls the own-tag handler with vanilla's answer false. The result
 * must stay false until CosmeticCatalog.refreshPlayer has made the nameplate ready. It then turns
 * true in third person and false again in first person. Camera, player and catalog are reset in
 * finally.
 */
package org.melmevik.polyplus.mixin.client.nameplate

import com.mojang.authlib.GameProfile
import kotlinx.coroutines.runBlocking
import net.minecraft.client.CameraType
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.melmevik.polyplus.SignedInBackend
import org.melmevik.polyplus.waitFor
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalog
import org.melmevik.polyplus.client.cosmetics.CosmeticCatalogTest.Companion.bundle
import org.melmevik.polyplus.mixin.handler

/**
 * The player's own name tag (LivingEntityRenderer.shouldShowName, which MixinNameplateOwnTag wraps) shows
 * in third person once the nameplate they wear (from the backend) is ready, and not in first person.
 */
class OwnNameplateTest {
    @Test
    fun `the own name tag shows in third person while a nameplate is worn`() {
        SignedInBackend().use { services ->
            val steve = services.steve.getProfileId()!!
            services.backend.publishCosmetic(61, "nameplate", "Gold Plate", "nameplate", bundle("manifest.json" to "{}"))
            services.backend.grantCosmetic(steve, 61, "nameplate")
            val minecraft = Minecraft.getInstance()
            val player = LocalPlayer(null, GameProfile(steve, "Steve"))
            // Vanilla's result is passed as false, so any true comes from the mixin.
            fun shows() = MixinNameplateOwnTag().handler("polyplus\$showOwnNameplate", false, player, 4.0) as Boolean
            val before = minecraft.player
            minecraft.player = player
            try {
                minecraft.options.cameraType = CameraType.THIRD_PERSON_BACK
                // Before the refresh, no nameplate is known for the player.
                assertFalse(shows())
                runBlocking { assertTrue(CosmeticCatalog.refreshPlayer().isSuccess) }
                // Readiness can lag behind the refresh's success, so this polls.
                waitFor { shows() }
                minecraft.options.cameraType = CameraType.FIRST_PERSON
                assertFalse(shows())
            } finally {
                minecraft.options.cameraType = CameraType.FIRST_PERSON
                minecraft.player = before
                CosmeticCatalog.reset()
            }
        }
    }
}
