/*
 * Lobby levels go into a weak set, filled both by isLobby and by the lobby listener's scene
 * callback, so later checks still match them. The first call to skipRender, or to isLobby with a
 * lobby level, runs install once: it registers the listener, looks up DH's render state by
 * reflection and warns about hook methods it cannot find. When the lobby scene ends, the render
 * state's level reference is cleared if it points at a lobby level. Reflection failures only log
 * warnings.
 */
package org.melmevik.polyplus.compat.distanthorizons

import com.seibel.distanthorizons.api.interfaces.IDhApiUnsafeWrapper
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.level.Level
import org.melmevik.polyplus.api.lobby.LobbyApi
import org.melmevik.polyplus.api.lobby.LobbyListener
import org.melmevik.polyplus.client.lobby.LOBBY_LOGGER
import java.lang.reflect.Field
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps Distant Horizons out of the lobby: holds DH's frame renders out while the
 * lobby renders and releases the render state when the lobby ends.
 */
object DhLobbyGuard : LobbyListener {
    /**
     * Weak keys let a lobby level be garbage-collected once nothing else holds it.
     */
    private val seen = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Any, Boolean>()))

    /**
     * Volatile so the unlocked checks in skipRender and isLobby see the write made inside the
     * synchronized install.
     */
    @Volatile
    private var installed = false
    /**
     * Both stay null if the reflective lookup failed, and onSceneEnded then does nothing.
     */
    private var renderState: Any? = null
    private var levelField: Field? = null

    /** Whether DH frame and fog renders should be skipped, true while the lobby scene renders. */
    @JvmStatic
    fun skipRender(): Boolean {
        if (!installed) install()
        return LobbyApi.isRendering()
    }

    /** Whether the wrapped level is a lobby level or one seen as such before. */
    @JvmStatic
    fun isLobby(wrapper: Any?): Boolean {
        val mc = (wrapper as? IDhApiUnsafeWrapper)?.wrappedMcObject
        if (mc is Level && LobbyApi.isLobbyLevel(mc)) {
            if (!installed) install()
            seen.add(mc)
            return true
        }
        // Also matches objects recorded earlier, such as levels from onSceneBuilt, even when
        // isLobbyLevel no longer reports them.
        return seen.isNotEmpty() && mc != null && mc in seen
    }

    override fun onSceneBuilt(level: ClientLevel) {
        seen.add(level)
    }

    override fun onSceneEnded() {
        val field = levelField ?: return
        val state = renderState ?: return
        try {
            val wrapper = field.get(state) as? IDhApiUnsafeWrapper ?: return
            val mc = wrapper.wrappedMcObject ?: return
            // Nulling the field drops DH's reference to the lobby level, so the weak set can let
            // it go.
            if (mc in seen || LobbyApi.isLobbyLevel(mc as? Level)) field.set(state, null)
        } catch (t: Throwable) {
            LOBBY_LOGGER.warn("Distant Horizons render state could not be released after the lobby", t)
        }
    }

    @Synchronized
    private fun install() {
        // Checked again under the lock, and set before any work, so a failing lookup is never
        // retried.
        if (installed) return
        installed = true
        LobbyApi.addListener(this)
        try {
            val api = Class.forName("com.seibel.distanthorizons.core.api.internal.ClientApi")
            val state = api.getField("RENDER_STATE").get(null)
            levelField = state.javaClass.getField("clientLevelWrapper")
            renderState = state
        } catch (t: Throwable) {
            LOBBY_LOGGER.warn("Distant Horizons render state not found, the lobby level may stay referenced until a world renders")
        }
        // A hook counts as present if any declared method has that name, and as missing if its
        // class cannot be loaded.
        val missing = hooks.filter { (owner, method) ->
            try {
                Class.forName(owner).declaredMethods.none { it.name == method }
            } catch (t: Throwable) {
                true
            }
        }
        if (missing.isNotEmpty()) LOBBY_LOGGER.warn(
            "Distant Horizons lobby hooks missing, the lobby may show DH for: {}",
            missing.joinToString { it.third },
        )
    }

    /**
     * Each entry is owner class, method name and the description used in the warning.
     */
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
}
