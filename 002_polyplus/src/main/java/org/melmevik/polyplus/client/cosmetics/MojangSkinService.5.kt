package org.melmevik.polyplus.client.cosmetics

import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import org.melmevik.polyplus.client.utils.ClientPlatform

object MojangSkinService {

    /**
     * The skin the account resolves to with Poly+ stripped out, for the preview's "original" toggle. `null` if no launch
     * skin has been cached yet. See [LocalAccountSkin].
     */
    fun originalSkin(): PreviewSkin? = LocalAccountSkin.get()?.takeIf { isOurProfile }

    /**
     * The preview has two real states for the local player so staled skins always have a valid texture: the last known
     * launch skin, or the visibly marked fallback. [head] selects the face-mapped variant.
     */
    fun previewSkin(head: Boolean): PreviewSkin? {
        // An active upload override for the local owner wins over every other source, so a
        // just-uploaded skin shows before the profile or launch skin catches up.
        localPreviewSkin(ClientPlatform.localPlayerUuid())?.let { return it }

        fun face(s: PreviewSkin): PreviewSkin? = s.face?.let { PreviewSkin(s.id, s.slim, faceMapped = true,
            faceU0 = it.u0, faceV0 = it.v0, faceU1 = it.u1, faceV1 = it.v1) }

        if (head) {
            originalSkin()?.let(::face)?.let { return it }
            // When a launch skin is known but the original has no face mapping, there is no head
            // view at all rather than the loading fallback.
            if (LocalAccountSkin.launchSkin() != null) return null
            return face(LoadingSkin.skin())
        }

        // An original without a face mapping is only shown when a launch skin is also known;
        // otherwise the visibly marked fallback is used.
        originalSkin()?.let { if (it.face != null || LocalAccountSkin.launchSkin() != null) return it }
        return LoadingSkin.skin()
    }

    fun fallbackSkin(): PreviewSkin = LoadingSkin.skin()

    fun isShowingRealSkin(head: Boolean): Boolean {
        if (localPreviewSkin(ClientPlatform.localPlayerUuid()) != null) return true
        // This mirrors previewSkin, so it is true exactly when that call would not return the
        // loading fallback.
        return if (head) originalSkin()?.face != null || LocalAccountSkin.launchSkin() != null
        else originalSkin()?.let { it.face != null || LocalAccountSkin.launchSkin() != null } == true
    }

    private fun PreviewSkin.isRealEntitySkin(): Boolean {
        // Slashes are trimmed first, so "/skins/x" and "skins/x" are both treated as not a real
        // entity skin.
        val trimmed = id.path.trim('/')
        return !trimmed.startsWith("skins/") && !trimmed.endsWith("/char.png")
    }

    /** True when Poly+ currently has a skin model equipped on the local player. */
    private val isOurProfile: Boolean
        get() = CosmeticsEngine.snapshot(ClientPlatform.localPlayerUuid()).equippedSkinModel != null

    /**
     * Whether a real skin texture is known for the local player: the override first, then the launch skin, then the
     * skin the engine currently renders.
     */
    val isTransformed: Boolean
        get() = override?.skin?.let { it.decodedTexture != null || it.url != null }
            ?: LocalAccountSkin.launchSkin()?.let { it.decodedTexture != null || it.url != null }
            ?: (isOurProfile &&
            CosmeticsEngine.engineSkin(ClientPlatform.localPlayerUuid())?.isRealEntitySkin() != true)

    private fun replaceablePaths(skin: MojangSkin): Set<String> = buildSet {
        // This takes two arguments, so it does not clash with the builder's one-argument add. A
        // null descriptor adds nothing, not even bodyPath.
        fun add(descriptor: SkinCatalog.SkinDescriptor?, bodyPath: String) {
            descriptor?.let {
                add(descriptor.bodyPath)
                add(bodyPath)
                descriptor.sharedBase?.let(::add)
                descriptor.overlayPath?.let(::add)
            }
        }

        val classic = skin.model == SkinModel.Classic
        add(SkinCatalog.steve, "minecraft:entity/player/wide/steve")
        add(SkinCatalog.alex, "minecraft:entity/player/slim/alex")
        // Every model other than Classic also claims the wide, slim and toon paths.
        if (!classic) {
            add(SkinCatalog.wide, "minecraft:entity/player/wide/steve")
            add(SkinCatalog.slim, "minecraft:entity/player/slim/alex")
            add(SkinCatalog.toonSteve, "minecraft:entity/player/wide/steve")
            add(SkinCatalog.toonAlex, "minecraft:entity/player/slim/alex")
        }
    }
}
