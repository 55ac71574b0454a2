/*
 * Makes Capes' preview follow whichever account is local now. previewProfile must run first: it
 * records the first profile's UUID, and until then isStale is false, so every method passes its
 * original through. After that, each call compares that UUID with ClientPlatform.localPlayerUuid()
 * and swaps in replacement values when they differ. previewCapeLoaded uses reloadedFor so that it
 * reports false only once per local UUID.
 */
package org.melmevik.polyplus.compat

import com.mojang.authlib.GameProfile
import java.util.UUID
import net.minecraft.class_310
import net.minecraft.class_8685
import org.melmevik.polyplus.client.cosmetics.LocalAccountSkin
import org.melmevik.polyplus.client.utils.ClientPlatform

/**
 * Makes Capes' preview show the current local account.
 *
 * The first profile Capes asks about becomes [previewOwner]. Once the local player's UUID no longer
 * matches it (for example after an account switch), the preview is "stale" and the profile, skin,
 * arms model and cape-loaded state are answered for the current account instead.
 */
object CapesCompat {
    /** The UUID of the first profile Capes previewed, or null before any preview was built. */
    private var previewOwner: UUID? = null

    /**
     * The local player the cape was last reported as not loaded for — the one-shot guard. See
     * [previewCapeLoaded].
     */
    private var reloadedFor: UUID? = null

    /** The gameProfile Capes should preview for the local account. */
    @JvmStatic fun previewProfile(original: GameProfile): GameProfile {
        // Only the first profile is recorded. Nothing else assigns previewOwner, so it stays fixed
        // for the object's lifetime.
        if (previewOwner == null) {
            previewOwner = original.id
        }
        return if (isStale()) class_310.method_1551().method_53462() else original
    }

    /** The skin Capes should render in its preview for the local account. */
    @JvmStatic fun previewSkin(original: class_8685): class_8685 =
        if (isStale()) LocalAccountSkin.skin() else original

    /** The arms model (slim vs wide) Capes should use for the local account's preview. */
    @JvmStatic fun previewSlim(original: Boolean): Boolean =
        if (isStale()) LocalAccountSkin.slim() else original

    /**
     * The cape-loaded gate. While the preview is stale, reports the cape as not loaded once per local
     * player, then passes the original value through.
     */
    @JvmStatic fun previewCapeLoaded(original: Boolean): Boolean {
        // A cape that is already unloaded, or a preview that is not stale, passes through without
        // touching reloadedFor.
        if (!original || !isStale()) return original
        val id = ClientPlatform.localPlayerUuid()
        // Example: after switching to account B, the first call returns false and every later call
        // returns true while B stays local. Switching to C returns false once more.
        if (reloadedFor == id) return true // already reported once for this client player
        reloadedFor = id
        return false
    }

    private fun isStale(): Boolean {
        // With no owner recorded yet, nothing counts as stale.
        val owner = previewOwner ?: return false
        return owner != ClientPlatform.localPlayerUuid()
    }
}
