package org.melmevik.polyplus.client.cosmetics

import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.melmevik.polyplus.client.PolyPlusClient
import org.melmevik.polyplus.client.cosmetics.outfits.SkinLibrary
import org.melmevik.polyplus.client.cosmetics.outfits.SkinModel
import org.melmevik.polyplus.client.gui.preview.PreviewSkin
import org.melmevik.polyplus.client.utils.ClientPlatform
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.statement.HttpResponse
import io.ktor.http.Headers

/**
 * Player-side skin editing. The authenticated player's skin is uploaded through Mojang's /minecraft/profile/skins API
 * with a multipart POST. The profile is then read back to find the effective skin, and [textureLoaded] resolves once
 * the engine has actually pulled that texture down.
 *
 * Tokens are surfaced via [MojangAuth].
 */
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
        else originalSkin() != null || LocalAccountSkin.launchSkin() != null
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
            ?: isOurProfile &&
            CosmeticsEngine.engineSkin(ClientPlatform.localPlayerUuid())?.isRealEntitySkin() != true

    /** Bumped whenever the local player's effective skin changes, so views keyed on it refresh. */
    @Volatile
    var changedSkinVersion: Int = 0
        internal set

    internal data class SkinOverride(
        val owner: UUID,
        val skin: MojangSkin,
        val replaceablePaths: Set<String>,
        val uploadedAt: Long,
        val stale: Set<String>,
    )

    internal val overrideLock = Any()

    internal var overrideChecks: Int = 0

    @Volatile
    internal var override: SkinOverride? = null

    private var lastRefreshOwner: UUID? = null
    private var lastRefreshAt: Long = 0L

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

    /** POSTs a multipart skin upload as the authenticated player. */
    private suspend fun post(token: String, png: ByteArray, model: SkinModel): HttpResponse =
        PolyPlusClient.HTTP.post("https://api.minecraftservices.com/minecraft/profile/skins") {
            MojangAuth.authorize(this, token)
            setBody(MultiPartFormDataContent(formData {
                append("variant", model.serializedName)
                append("file", png, Headers.build {
                    append("Content-Type", "image/png")
                    append("Content-Disposition", "filename=\"skin.png\"")
                })
            }))
        }

    /**
     * The uploaded skin to show for [playerId] while its override is active. `null` for anyone but the local owner of
     * the override, or when its texture isn't available.
     */
    @JvmStatic
    fun localPreviewSkin(playerId: UUID): PreviewSkin? {
        val current = override ?: return null
        // Both checks are needed, so switching accounts hides an override left by another owner.
        if (playerId != current.owner || playerId != ClientPlatform.localPlayerUuid()) return null
        val ref = current.skin
        val hash = ref.textureHash ?: return null
        val id = SkinLibrary.texture(hash, ref.url) ?: return null
        return PreviewSkin(id, ref.model == SkinModel.Slim)
    }

    /**
     * True when [textureId] is a vanilla entity texture or one of the override's replaceable paths, for the owner of the
     * current override.
     */
    @JvmStatic
    fun isStaleLocalSkin(playerId: UUID, textureId: String?): Boolean {
        val current = override ?: return false
        // A null textureId is never stale. Any vanilla entity texture counts, even if it is not in
        // replaceablePaths.
        return textureId != null && current.owner == playerId &&
            (textureId.startsWith("minecraft:textures/entity/") || current.replaceablePaths.contains(textureId))
    }

    fun refreshLocalOverride() {
        val owner = ClientPlatform.localPlayerUuid()
        // The lambdas are inline, so the returns below leave refreshLocalOverride entirely. The
        // block's value is the new overrideChecks, passed on as checkId.
        val checkId = synchronized(overrideLock) {
            override?.let {
                // clearLocalOverride takes overrideLock again, which is allowed because JVM
                // monitors are reentrant.
                if (it.owner != owner) clearLocalOverride()
                else if (System.currentTimeMillis() - it.uploadedAt < 60_000L) return
            }
            val now = System.currentTimeMillis()
            // The same owner is checked at most once per 60 s. The timestamp is set before the
            // token check, so a missing token also waits out the window.
            if (owner == lastRefreshOwner && now - lastRefreshAt < 60_000L) return
            lastRefreshOwner = owner
            lastRefreshAt = now
            ++overrideChecks
        }

        val token = MojangAuth.accessToken() ?: return
        PolyPlusClient.SCOPE.launch {
            fetchLocalOverride(token, owner, checkId)
        }
    }

    internal fun staleHashes(owner: UUID): Set<String> = buildSet {
        // The override's hashes are only included when it belongs to the same owner; the launch
        // skin hash is always added when known.
        override?.takeIf { it.owner == owner }?.let { current ->
            addAll(current.stale)
            current.skin.textureHash?.let(::add)
        }
        LocalAccountSkin.launchSkin()?.textureHash?.let(::add)
    }

    /** Drops any whole-skin override and bumps [changedSkinVersion]. */
    fun clearLocalOverride() {
        synchronized(overrideLock) {
            // Clearing an absent override bumps neither counter.
            if (override == null) return
            override = null
            ++overrideChecks
        }
        changedSkinVersion++
    }

    /** True once the engine has loaded the uploaded skin's texture. Bounded so a bad URL can't hang. */
    internal suspend fun textureLoaded(skin: MojangSkin): Boolean {
        val hash = skin.textureHash ?: return false
        // A timeout counts as not loaded.
        return withTimeoutOrNull(30_000L) { loadTexture(hash, skin) } ?: false
    }

    private suspend fun readBack(token: String, previous: String): MojangSkin? {
        // Up to five reads, each one second apart. The first profile whose hash differs from
        // previous is returned, including one with no hash. Failures are retried, but the loop
        // stops if this coroutine itself was cancelled.
        repeat(5) {
            delay(1000)
            runCatching { readProfile(token) }
                .onFailure { if (it is CancellationException) currentCoroutineContext().ensureActive() }
                .getOrNull()
                ?.takeIf { it.textureHash != previous }
                ?.let { return it }
        }
        return null
    }
}
