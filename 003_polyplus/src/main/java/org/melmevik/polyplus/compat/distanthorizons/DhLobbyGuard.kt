package org.melmevik.polyplus.compat.distanthorizons

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper
import net.minecraft.class_1937
import net.minecraft.class_638
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyListener
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import java.lang.reflect.Field
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps Distant Horizons off the lobby while it is showing.
 *
 * DH's render hooks are skipped while the lobby renders, and the lobby level held in DH's
 * static render state is released once the lobby scene ends.
 */
object DhLobbyGuard : LobbyListener {

    /**
     * Weak keys let lobby levels recorded here still be garbage-collected.
     */
    private val seen: MutableSet<Any> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    @Volatile
    private var installed = false

    // ClientApi.RENDER_STATE and its clientLevelWrapper field. Null when they were not found,
    // in which case the lobby level may stay referenced until a world renders.
    private var renderState: Any? = null
    private var levelField: Field? = null

    // (owner, method, label): checked at install so a DH release renaming a hook is logged.
    private val hooks = listOf(
        Triple("com.seibel.distanthorizons.core.api.internal.ClientApi", "renderLods", "LOD rendering"),
        Triple("com.seibel.distanthorizons.core.api.internal.ClientApi", "renderDeferredLodsForShaders", "deferred LOD rendering"),
        Triple("com.seibel.distanthorizons.core.api.internal.ClientApi", "renderFadeOpaque", "opaque fade"),
        Triple("com.seibel.distanthorizons.core.api.internal.ClientApi", "renderFadeTransparent", "transparent fade"),
        Triple("com.seibel.distanthorizons.core.api.internal.SharedApi", "applyChunkUpdate", "chunk ingestion"),
        Triple("com.seibel.distanthorizons.core.world.DhClientWorld", "getOrLoadLevel", "client level loading"),
        Triple("com.seibel.distanthorizons.core.world.DhClientWorld", "getLevel", "client level lookup"),
        Triple("com.seibel.distanthorizons.core.world.DhClientServerWorld", "getOrLoadLevel", "singleplayer level loading"),
        Triple("com.seibel.distanthorizons.common.commonMixins.MixinVanillaFogCommon", "cancelFog", "vanilla fog"),
    )

    @JvmStatic
    fun skipRender(): Boolean {
        // Installs lazily on the first hook call; the volatile check skips the synchronized
        // install afterwards.
        if (!installed) install()
        return LobbyApi.isRendering()
    }

    @JvmStatic
    fun isLobby(wrapper: Any?): Boolean {
        val level = (wrapper as? IDhApiUnsafeWrapper)?.wrappedMcObject as? class_1937 ?: return false
        if (LobbyApi.isLobbyLevel(level)) {
            if (!installed) install()
            seen.add(level)
            return true
        }
        // Also matches levels recorded earlier, even once isLobbyLevel no longer reports them.
        return seen.isNotEmpty() && level in seen
    }

    override fun onSceneEnded() {
        // DH holds our level via this static state; after the final lobby frame it must let go.
        val field = levelField ?: return
        val state = renderState ?: return
        // Reflection failures are logged, not thrown to the caller.
        try {
            val held = field.get(state)
            val level = (held as? IDhApiUnsafeWrapper)?.wrappedMcObject ?: return
            // Clears only a lobby level, so a real world's level held by DH is left alone.
            if (level in seen || LobbyApi.isLobbyLevel(level as? class_1937)) field.set(state, null)
        } catch (t: Throwable) {
            LOBBY_LOGGER.warn("Distant Horizons render state could not be released after the lobby", t)
        }
    }

    override fun onSceneBuilt(level: class_638) {
        seen.add(level)
    }

    @Synchronized
    private fun install() {
        if (installed) return
        // Set before the reflection so a failure below is not retried on every call.
        installed = true
        // Scene callbacks start only after DH has first reached one of the hooks.
        LobbyApi.addListener(this)
        try {
            val clientApi = Class.forName("com.seibel.distanthorizons.core.api.internal.ClientApi")
            val state = clientApi.getField("RENDER_STATE").get(null)
            levelField = state.javaClass.getField("clientLevelWrapper")
            // Assigned after levelField, so onSceneEnded sees both or returns early.
            renderState = state
        } catch (t: Throwable) {
            LOBBY_LOGGER.warn("Distant Horizons render state not found, the lobby level may stay referenced until a world renders")
        }
        val missing = hooks.filter { (owner, method, _) ->
            runCatching { Class.forName(owner).declaredMethods.none { it.name == method } }.getOrDefault(true)
        }
        if (missing.isNotEmpty()) {
            LOBBY_LOGGER.warn(
                "Distant Horizons lobby hooks missing, the lobby may show DH for: {}",
                missing.joinToString { it.third },
            )
        }
    }
}
