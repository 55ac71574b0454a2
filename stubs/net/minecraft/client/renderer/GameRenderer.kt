// Stand-in for Minecraft's game renderer (host class, not rebuilt; no GL here): a frame's render
// call, which sets the camera up at the eyes of the entity it follows, and the camera's
// projection of a point. The host window draws the current screen through Compose, and an overlay's
// frame (which the render collects in the screen's place) over it; in a world the frame draws the HUD first. Like the game's
// with the mod's lobby MixinGameRenderer merged in, it has the mixin's hooks and state, and runs them
// (with MixinGameRendererShellScene's, which Knot's loader merges into it, and MixinMarkerGhostRender's) where Mixin merges them; a frame
// first runs MixinPauseRenderer's head hook (the pause stage's step), as the merged render would.
package net.minecraft.client.renderer

import com.mojang.blaze3d.pipeline.RenderTarget
import net.fabricmc.loader.impl.launch.knot.MixinHandlers
import kotlin.math.tan
import net.minecraft.client.Camera
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.state.GameRenderState
import net.minecraft.world.phys.Vec3
import org.joml.Vector3f
import org.melmevik.polyplus.mixin.client.emotes.MixinMarkerGhostRender
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

class GameRenderer : org.melmevik.polyplus.mixin.client.lobby.MixinGameRenderer(), org.melmevik.polyplus.mixin.client.access.GameRendererAccessor {
    /** Frames rendered so far. */
    var frames = 0L
        private set

    /** The fog parameters' buffers (GameRendererAccessor's fogRenderer). */
    private val fogRenderer = net.minecraft.client.renderer.fog.FogRenderer()

    /** The frames' graphics resources (GameRendererAccessor's resourcePool). */
    private val resourcePool = com.mojang.blaze3d.resource.CrossFrameResourcePool()

    /** The title screen's panorama, which menus draw behind themselves. */
    val panorama = PanoramaRenderer()

    /** Blurs what the frame holds so far (intermediary name of processBlurEffect); no GL here, so the frame stays as drawn. */
    fun method_57796() {}
    private val mainCamera = Camera()
    private val renderState = GameRenderState()
    private val mainTarget by lazy { Minecraft.getInstance().window.let { RenderTarget(it.guiScaledWidth, it.guiScaledHeight) } }

    fun getMainCamera(): Camera = mainCamera

    /** Intermediary name of [getMainCamera]. */
    fun method_19418(): Camera = getMainCamera()

    fun render(partialTick: Float, nanoTime: Long, renderLevel: Boolean) {
        MixinHandlers.call(org.melmevik.polyplus.mixin.client.pause.MixinPauseRenderer(), "polyplus\$stepPauseStage", CallbackInfo("render", true))
        MixinHandlers.call(this, "polyplus\$beginLobbyRender", CallbackInfo("render", false))
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
        val entity = minecraft.getCameraEntity() ?: minecraft.player
        levelDrawn = renderLevel && level != null && entity != null
        if (levelDrawn) {
            mainCamera.setup(level!!, entity!!, false, false, partialTick)
            renderLevel()
        }
        MixinHandlers.call(this, "polyplus\$endLobbyRender", CallbackInfo("render", false))
        fogRenderer.endFrame()
        frames++
        val window = minecraft.window
        val graphics = net.minecraft.client.gui.GuiGraphicsExtractor(window.guiScaledWidth, window.guiScaledHeight)
        val mouseX = minecraft.mouseHandler.xpos().toInt()
        val mouseY = minecraft.mouseHandler.ypos().toInt()
        // In a world the HUD is drawn first, the screen over it.
        val hud = minecraft.level != null && !minecraft.options.hideGui
        if (hud) minecraft.gui.render(graphics, minecraft.getDeltaTracker())
        // An overlay draws the frame in the screen's place (the screen below it, as it chooses).
        val overlay = minecraft.overlay
        if (overlay != null) overlay.extractRenderState(graphics, mouseX, mouseY, partialTick)
        else minecraft.screen?.extractRenderStateWithTooltipAndSubtitles(graphics, mouseX, mouseY, partialTick)
        overlayFrame = graphics.takeIf { overlay != null }
        screenFrame = graphics.takeIf { overlay == null }
    }

    /** The last frame's draw state without an overlay, whose top layer (drawn over the screen) the window shows; null with one. */
    @Volatile
    var screenFrame: net.minecraft.client.gui.GuiGraphicsExtractor? = null

    /** Whether the last frame drew a level: the stand-in renders none, the window clears behind it to black. */
    var levelDrawn = false
        private set

    /** The last frame's draw state while an overlay was up, which the window shows over the screen; null without one. */
    @Volatile
    var overlayFrame: net.minecraft.client.gui.GuiGraphicsExtractor? = null
        private set

    /**
     * Draws the level, then the hand over it: no GL here, so nothing is drawn; after the level renderer's
     * pass the lobby's post and the marker ghost, at the return the lobby post's fallback.
     */
    private fun renderLevel() {
        Minecraft.getInstance().levelRenderer.renderLevel()
        MixinHandlers.call(this, "polyplus\$processLobbyPost", CallbackInfo("renderLevel", false))
        MixinHandlers.call(markerGhostHooks, "polyplus\$drawMarkerGhost", CallbackInfo("renderLevel", false))
        renderItemInHand()
        MixinHandlers.call(this, "polyplus\$processLobbyPostFallback", CallbackInfo("renderLevel", false))
    }

    /** The hand, unless the lobby's head hook hides it: nothing to draw here. */
    private fun renderItemInHand() {
        MixinHandlers.call(this, "polyplus\$hideLobbyHand", CallbackInfo("renderItemInHand", true))
    }

    /** The other listed mixin on this class whose handler the stand-in runs (it keeps no state). */
    private val markerGhostHooks = MixinMarkerGhostRender()

    fun mainCamera(): Camera = mainCamera

    fun gameRenderState(): GameRenderState = renderState

    fun mainRenderTarget(): RenderTarget = mainTarget

    private val featureRenderDispatcher = net.minecraft.client.renderer.feature.FeatureRenderDispatcher()
    private val lightmapRenderStateExtractor = LightmapRenderStateExtractor()

    /** The level the renderer draws (none outside a world). */
    var level: net.minecraft.client.multiplayer.ClientLevel? = null
        private set

    fun setLevel(level: net.minecraft.client.multiplayer.ClientLevel?) {
        this.level = level
    }

    /** One game tick of the renderer. */
    fun tick() {}

    /**
     * Extracts this frame's state before it is drawn: the camera set up at its entity in the client's level
     * (which the lobby's hook hides while an embedded scene owns the frame), the lightmap and the level; the
     * lobby's and the shell scene's return hooks at its end.
     */
    fun extract(deltaTracker: net.minecraft.client.DeltaTracker, advanceGameTime: Boolean) {
        val level = MixinHandlers.call(this, "polyplus\$embeddedLobbyOwnsLevel", Minecraft.getInstance().level)
        if (level != null) mainCamera.update(deltaTracker)
        val partialTick = deltaTracker.getGameTimeDeltaPartialTick(advanceGameTime)
        extractCamera(deltaTracker, partialTick)
        if (level != null) {
            lightmapRenderStateExtractor.extract(renderState.lightmapRenderState, partialTick)
            Minecraft.getInstance().levelExtractor.extract(deltaTracker, mainCamera, partialTick)
        }
        MixinHandlers.call(this, "polyplus\$extractLobby", deltaTracker, advanceGameTime, CallbackInfo("extract", false))
        MixinHandlers.call(this, "polyplus\$extractLobbyBehindShell", deltaTracker, advanceGameTime, CallbackInfo("extract", false))
    }

    /** The view's shake when hurt and its sway while walking: the stand-in's player takes neither, so the pose stays. */
    private fun bobHurt(poseStack: com.mojang.blaze3d.vertex.PoseStack, partialTick: Float) {}

    private fun bobView(poseStack: com.mojang.blaze3d.vertex.PoseStack, partialTick: Float) {}

    /** Extracts the camera's state for this frame (GameRendererAccessor's invoker). */
    private fun extractCamera(deltaTracker: net.minecraft.client.DeltaTracker, partialTick: Float) {
        val camera = renderState.levelRenderState.cameraRenderState
        camera.pos = mainCamera.position()
        camera.orientation.set(mainCamera.rotation())
    }

    /** GameRendererAccessor's accessors and invoker, as Mixin merges them into the game's class. */
    override fun `polyplus$lightmapExtractor`(): LightmapRenderStateExtractor = lightmapRenderStateExtractor
    override fun `polyplus$fogRenderer`(): net.minecraft.client.renderer.fog.FogRenderer = fogRenderer
    override fun `polyplus$resourcePool`(): com.mojang.blaze3d.resource.CrossFrameResourcePool = resourcePool
    override fun `polyplus$extractCamera`(deltaTracker: net.minecraft.client.DeltaTracker, partialTickSeconds: Float) =
        extractCamera(deltaTracker, partialTickSeconds)

    fun featureRenderDispatcher(): net.minecraft.client.renderer.feature.FeatureRenderDispatcher = featureRenderDispatcher

    /** [point] in the camera's normalized device coordinates (x and y in -1..1 on screen). */
    fun projectPointToScreen(point: Vec3): Vec3 {
        val position = mainCamera.position()
        val view = Vector3f((point.x - position.x).toFloat(), (point.y - position.y).toFloat(), (point.z - position.z).toFloat())
            .rotate(mainCamera.rotation().conjugate(org.joml.Quaternionf()))
        val scale = 1 / tan(Math.toRadians(FOV / 2))
        val aspect = mainTarget.width.toDouble() / mainTarget.height
        return Vec3(view.x * scale / aspect / -view.z, view.y * scale / -view.z, view.z.toDouble())
    }

    /** Legacy (hashed) name of [render]. */
    fun m_08357947(partialTick: Float, nanoTime: Long) = render(partialTick, nanoTime, true)

    private companion object {
        const val FOV = 70.0
    }
}
