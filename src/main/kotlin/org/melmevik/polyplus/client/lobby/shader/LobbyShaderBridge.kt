package org.melmevik.polyplus.client.lobby.shader

/**
 * The lobby's view of whatever shader loader is rendering over it.
 */
interface LobbyShaderBridge {
    /** A lobby pipeline is running. */
    fun packActive(): Boolean

    /** The overlay drew this frame. */
    fun engagedThisFrame(): Boolean

    /** Prepares lobby pipelines ahead of their use. */
    fun prewarm()

    /** Releases the lobby pipelines. */
    fun release()

    fun revealInTerrain(): Boolean

    fun ringInPost(): Boolean

    fun depthModel(): DepthModel

    fun packDepthOfField(): Boolean

    /**
     * May be empty, as with NoBridge, so callers must handle a bridge offering nothing.
     */
    val capabilities: Set<Capability>
}
