package org.melmevik.polyplus.client.lobby.shader

/**
 * The bridge used without a shader loader. Every capability is off and the probes answer false.
 */
internal object NoBridge : LobbyShaderBridge {
    override fun packActive() = false

    override fun engagedThisFrame() = false

    /**
     * With no shader loader there are no pipelines, so prewarm and release do nothing.
     */
    override fun prewarm() = Unit

    override fun release() = Unit

    override fun revealInTerrain() = false

    override fun ringInPost() = false

    override fun depthModel() = DepthModel.UNKNOWN

    override fun packDepthOfField() = false

    override val capabilities = emptySet<Capability>()
}
