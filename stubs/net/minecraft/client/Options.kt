// Stand-in for Minecraft's options (host class, not rebuilt; of options.txt, only whether the
// accessibility onboarding is done is read and written here): the frame-rate limit, the narrator
// and other settings, sound volumes, the key mappings mods register, and whether a key is held.
package net.minecraft.client

import java.io.File
import net.minecraft.sounds.SoundSource

class Options(minecraft: Minecraft?, gameDir: File?) : org.melmevik.polyplus.mixin.client.access.OptionsAccessor {
    /** options.txt in the game folder. */
    private val file = (gameDir ?: net.fabricmc.loader.api.FabricLoader.getInstance().gameDir.toFile()).resolve("options.txt")

    /** The view distance the server allows (0 while none was sent). */
    private var serverRenderDistance = 0

    /** OptionsAccessor's getter, as Mixin merges it into the game's class. */
    override fun `polyplus$serverRenderDistance`(): Int = serverRenderDistance

    fun setServerRenderDistance(distance: Int) {
        serverRenderDistance = distance
    }

    var framerateLimit = 120

    /** Whether the game pauses when its window loses focus (intermediary name: field_1837). */
    @JvmField
    var pauseOnLostFocus = true
    var field_1837: Boolean
        get() = pauseOnLostFocus
        set(value) {
            pauseOnLostFocus = value
        }

    /** Whether the HUD is hidden (F1; intermediary name: field_1842). */
    @JvmField
    var hideGui = false
    val field_1842: Boolean get() = hideGui

    /** Whether frames wait for the display's refresh. */
    var enableVsync = true

    /** The render distance, frame limit and vsync settings as options over the values here, under their intermediary names. */
    fun method_42503(): OptionInstance<Int> = OptionInstance("options.renderDistance", OptionInstance.IntRange(2, 32), renderDistance) { renderDistance = it }
    fun method_42524(): OptionInstance<Int> = OptionInstance("options.framerateLimit", OptionInstance.IntRange(10, UNLIMITED_FRAMERATE), framerateLimit) { framerateLimit = it }
    fun method_42433(): OptionInstance<Boolean> = OptionInstance("options.vsync", OptionInstance.BOOLEAN_VALUES, enableVsync) { enableVsync = it }

    /** Whether the game fills the screen (the window stand-in draws the same either way). */
    private var fullscreenOn = false

    fun fullscreen(): OptionInstance<Boolean> = OptionInstance("options.fullscreen", OptionInstance.BOOLEAN_VALUES, fullscreenOn) { fullscreenOn = it }

    /** Ids of the selected resource packs, bottom first. */
    @JvmField
    var resourcePacks: MutableList<String> = ArrayList()

    /** Takes the repository's selection as the resource pack list. */
    fun updateResourcePacks(repository: net.minecraft.server.packs.repository.PackRepository) {
        resourcePacks = ArrayList(repository.getSelectedIds())
    }

    @JvmField
    var keyMappings: Array<KeyMapping> = emptyArray()

    /** Pick block, on the middle mouse button. */
    @JvmField
    val keyPickItem = KeyMapping("key.pickItem", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(2), KeyMapping.Category(net.minecraft.resources.Identifier.withDefaultNamespace("gameplay")))

    /** Intermediary name of [keyPickItem]. */
    val field_1871: KeyMapping get() = keyPickItem

    /** The use-item bind (right mouse button) and its intermediary name. */
    val keyUse = KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE.getOrCreate(1), KeyMapping.Category(net.minecraft.resources.Identifier.withDefaultNamespace("gameplay")))
    val field_1904: KeyMapping get() = keyUse

    /** The chat key (T), which opens the chat screen. */
    @JvmField
    val keyChat = KeyMapping("key.chat", com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.getOrCreate(org.lwjgl.glfw.GLFW.GLFW_KEY_T), KeyMapping.Category(net.minecraft.resources.Identifier.withDefaultNamespace("multiplayer")))

    /** Intermediary names of [mainHand] and the camera type's getter. */
    fun method_42552(): OptionInstance<net.minecraft.world.entity.HumanoidArm> = mainHand()
    fun method_31044(): CameraType = cameraType
    private val narrator = OptionInstance("options.narrator", OptionInstance.Enum(NarratorStatus.values().toList()), NarratorStatus.OFF)
    var narratorStatus: NarratorStatus
        get() = narrator.get()
        set(value) = narrator.set(value)
    private val fov = OptionInstance("options.fov", OptionInstance.IntRange(30, 110), 70)
    private val screenEffectScale = OptionInstance("options.screenEffectScale", OptionInstance.UnitDouble, 1.0)
    @JvmField
    var cameraType = CameraType.FIRST_PERSON
    /** The address last typed into Direct Connection. */
    @JvmField
    var lastMpIp = ""
    /** Whether the accessibility onboarding still shows on the first start. */
    @JvmField
    var onboardAccessibility = !file.isFile || "onboardAccessibility:false" !in file.readLines()
    private var useNativeTransport = true
    /** The render distance setting, in chunks. */
    var renderDistance = 12
    /** The "hide server address" setting (streamer mode). */
    @JvmField
    var hideServerAddress = false
    private val soundVolumes = java.util.EnumMap<SoundSource, Float>(SoundSource::class.java)

    /** The render distance in chunks (a server's view distance does not lower it here). */
    fun getEffectiveRenderDistance(): Int = renderDistance

    @get:JvmName("effectiveRenderDistanceProperty")
    val effectiveRenderDistance: Int get() = getEffectiveRenderDistance()

    /** Intermediary name of [getEffectiveRenderDistance]. */
    fun method_38521(): Int = getEffectiveRenderDistance()

    fun narrator(): OptionInstance<NarratorStatus> = narrator

    fun fov(): OptionInstance<Int> = fov

    fun screenEffectScale(): OptionInstance<Double> = screenEffectScale

    /** Mouse sensitivity, 0 to 1 (0.5 is the game's 100%). */
    private val sensitivity = OptionInstance("options.sensitivity", OptionInstance.UnitDouble, 0.5)

    fun sensitivity(): OptionInstance<Double> = sensitivity

    /** Intermediary name of [sensitivity]. */
    fun method_42495(): OptionInstance<Double> = sensitivity()

    /** How far clouds reach, in chunks. */
    // The accessibility, chat, effects, menu, hand and hold/toggle options the settings pages list.
    private fun switch(key: String, on: Boolean) = OptionInstance.createBoolean(key, on)
    private val narratorHotkey = switch("options.accessibility.narrator_hotkey", true)
    private val showSubtitles = switch("options.showSubtitles", false)
    private val highContrast = switch("options.accessibility.high_contrast", false)
    private val highContrastBlockOutline = switch("options.accessibility.high_contrast_block_outline", false)
    private val textBackgroundOpacity = OptionInstance("options.accessibility.text_background_opacity", OptionInstance.UnitDouble, 0.5)
    private val backgroundForChatOnly = switch("options.accessibility.text_background", true)
    private val chatOpacity = OptionInstance("options.chat.opacity", OptionInstance.UnitDouble, 1.0)
    private val chatLineSpacing = OptionInstance("options.chat.line_spacing", OptionInstance.UnitDouble, 0.0)
    private val chatDelay = OptionInstance("options.chat.delay_instant", OptionInstance.UnitDouble, 0.0)
    private val notificationDisplayTime = OptionInstance("options.notifications.display_time", OptionInstance.UnitDouble, 1.0)
    private val bobView = switch("options.viewBobbing", true)
    private val fovEffectScale = OptionInstance("options.fovEffectScale", OptionInstance.UnitDouble, 1.0)
    private val darknessEffectScale = OptionInstance("options.darknessEffectScale", OptionInstance.UnitDouble, 1.0)
    private val damageTiltStrength = OptionInstance("options.damageTiltStrength", OptionInstance.UnitDouble, 1.0)
    private val glintSpeed = OptionInstance("options.glintSpeed", OptionInstance.UnitDouble, 0.5)
    private val glintStrength = OptionInstance("options.glintStrength", OptionInstance.UnitDouble, 0.75)
    private val hideLightningFlash = switch("options.hideLightningFlashes", false)
    private val rotateWithMinecart = switch("options.rotateWithMinecart", false)
    private val menuBackgroundBlurriness = OptionInstance("options.accessibility.menu_background_blurriness", OptionInstance.IntRange(0, 10), 5)
    private val darkMojangStudiosBackground = switch("options.darkMojangStudiosBackgroundColor", false)
    private val panoramaSpeed = OptionInstance("options.accessibility.panorama_speed", OptionInstance.UnitDouble, 1.0)
    private val hideSplashTexts = switch("options.hideSplashTexts", false)
    private val mainHand = OptionInstance("options.mainHand", OptionInstance.Enum(net.minecraft.world.entity.HumanoidArm.values().toList()), net.minecraft.world.entity.HumanoidArm.RIGHT)
    private val toggleCrouch = switch("key.sneak", false)
    private val toggleSprint = switch("key.sprint", false)
    private val toggleAttack = switch("key.attack", false)
    private val toggleUse = switch("key.use", false)
    fun narratorHotkey(): OptionInstance<Boolean> = narratorHotkey
    fun showSubtitles(): OptionInstance<Boolean> = showSubtitles
    fun highContrast(): OptionInstance<Boolean> = highContrast
    fun highContrastBlockOutline(): OptionInstance<Boolean> = highContrastBlockOutline
    fun textBackgroundOpacity(): OptionInstance<Double> = textBackgroundOpacity
    fun backgroundForChatOnly(): OptionInstance<Boolean> = backgroundForChatOnly

    /** How opaque the background behind text outside chat is: [default] while backgrounds are for chat only, else the option's. */
    fun getBackgroundOpacity(default: Float): Float = if (backgroundForChatOnly.get()) default else textBackgroundOpacity.get().toFloat()

    /** Intermediary name of [getBackgroundOpacity]. */
    fun method_19343(default: Float): Float = getBackgroundOpacity(default)
    fun chatOpacity(): OptionInstance<Double> = chatOpacity
    fun chatLineSpacing(): OptionInstance<Double> = chatLineSpacing
    fun chatDelay(): OptionInstance<Double> = chatDelay
    fun notificationDisplayTime(): OptionInstance<Double> = notificationDisplayTime
    fun bobView(): OptionInstance<Boolean> = bobView
    fun fovEffectScale(): OptionInstance<Double> = fovEffectScale
    fun darknessEffectScale(): OptionInstance<Double> = darknessEffectScale
    fun damageTiltStrength(): OptionInstance<Double> = damageTiltStrength
    fun glintSpeed(): OptionInstance<Double> = glintSpeed
    fun glintStrength(): OptionInstance<Double> = glintStrength
    fun hideLightningFlash(): OptionInstance<Boolean> = hideLightningFlash
    fun rotateWithMinecart(): OptionInstance<Boolean> = rotateWithMinecart
    fun menuBackgroundBlurriness(): OptionInstance<Int> = menuBackgroundBlurriness
    fun darkMojangStudiosBackground(): OptionInstance<Boolean> = darkMojangStudiosBackground
    fun panoramaSpeed(): OptionInstance<Double> = panoramaSpeed
    fun hideSplashTexts(): OptionInstance<Boolean> = hideSplashTexts
    fun mainHand(): OptionInstance<net.minecraft.world.entity.HumanoidArm> = mainHand
    fun toggleCrouch(): OptionInstance<Boolean> = toggleCrouch
    fun toggleSprint(): OptionInstance<Boolean> = toggleSprint
    fun toggleAttack(): OptionInstance<Boolean> = toggleAttack
    fun toggleUse(): OptionInstance<Boolean> = toggleUse

    // The video options the settings page reads and writes.
    private val mipmapLevels = OptionInstance("options.mipmapLevels", OptionInstance.IntRange(0, 4), 4)
    private val textureFiltering = OptionInstance("options.textureFiltering", OptionInstance.Enum(TextureFilteringMethod.values().toList()), TextureFilteringMethod.LINEAR)
    private val maxAnisotropyBit = OptionInstance("options.maxAnisotropy", OptionInstance.IntRange(1, 3), 2)
    private val improvedTransparency = switch("options.improvedTransparency", false)
    fun mipmapLevels(): OptionInstance<Int> = mipmapLevels
    fun textureFiltering(): OptionInstance<TextureFilteringMethod> = textureFiltering
    fun maxAnisotropyBit(): OptionInstance<Int> = maxAnisotropyBit
    fun improvedTransparency(): OptionInstance<Boolean> = improvedTransparency
    private val graphicsPreset = OptionInstance("options.graphicsPreset", OptionInstance.Enum(GraphicsPreset.values().toList()), GraphicsPreset.FANCY)
    fun graphicsPreset(): OptionInstance<GraphicsPreset> = graphicsPreset

    /** Intermediary names of the video options above, of [save] and of [updateResourcePacks]. */
    fun method_42563(): OptionInstance<Int> = mipmapLevels
    fun method_76747(): OptionInstance<TextureFilteringMethod> = textureFiltering
    fun method_76247(): OptionInstance<Int> = maxAnisotropyBit
    fun method_75337(): OptionInstance<Boolean> = improvedTransparency
    fun method_75329(): OptionInstance<GraphicsPreset> = graphicsPreset
    fun method_41808(): OptionInstance<Int> = fov
    fun method_1640() = save()
    fun method_49598(repository: net.minecraft.server.packs.repository.PackRepository) = updateResourcePacks(repository)

    private val cloudRange = OptionInstance("options.renderCloudsDistance", OptionInstance.IntRange(2, 128), 128)

    fun cloudRange(): OptionInstance<Int> = cloudRange

    /** Intermediary name of [cloudRange]. */
    fun method_71270(): OptionInstance<Int> = cloudRange()

    fun useNativeTransport(): Boolean = useNativeTransport

    fun onboardingAccessibilityFinished() {
        onboardAccessibility = false
        save()
    }

    /** Writes options.txt: whether the accessibility onboarding still shows; the other options are kept for this run. */
    fun save() {
        file.parentFile.mkdirs()
        file.writeText("onboardAccessibility:$onboardAccessibility\n")
    }

    /** The volume [source] plays at: its own times the master volume (the master's own is its own). */
    fun getFinalSoundSourceVolume(source: SoundSource): Float =
        if (source == SoundSource.MASTER) getSoundSourceVolume(source) else getSoundSourceVolume(source) * getSoundSourceVolume(SoundSource.MASTER)

    fun getSoundSourceVolume(source: SoundSource): Float = soundVolumes[source] ?: 1f

    fun setSoundSourceVolume(source: SoundSource, volume: Float) {
        soundVolumes[source] = volume
    }

    /** 1.8.9's option list (GameSettings.Options, hashed C_92207510): each option's key, kind and slider bounds. */
    enum class Option(private val key: String, private val float: Boolean, private val bool: Boolean, private val min: Float = 0f, private val max: Float = 1f, private val step: Float = 0f) {
        SENSITIVITY("options.sensitivity", true, false),
        INVERT_MOUSE("options.invertMouse", false, true),
        FOV("options.fov", true, false, 30f, 110f, 1f),
        GAMMA("options.gamma", true, false),
        RENDER_DISTANCE("options.renderDistance", true, false, 2f, 16f, 1f),
        FRAMERATE_LIMIT("options.framerateLimit", true, false, 10f, 260f, 10f),
        MIPMAP_LEVELS("options.mipmapLevels", true, false, 0f, 4f, 1f),
        GUI_SCALE("options.guiScale", false, false),
        PARTICLES("options.particles", false, false),
        AMBIENT_OCCLUSION("options.ao", false, false),
        RENDER_CLOUDS("options.renderClouds", false, false),
        GRAPHICS("options.graphics", false, false),
        CHAT_VISIBILITY("options.chat.visibility", false, false),
        CHAT_COLOR("options.chat.color", false, true),
        CHAT_LINKS("options.chat.links", false, true),
        CHAT_LINKS_PROMPT("options.chat.links.prompt", false, true),
        CHAT_OPACITY("options.chat.opacity", true, false),
        CHAT_SCALE("options.chat.scale", true, false),
        CHAT_WIDTH("options.chat.width", true, false),
        CHAT_HEIGHT_FOCUSED("options.chat.height.focused", true, false),
        CHAT_HEIGHT_UNFOCUSED("options.chat.height.unfocused", true, false),
        REDUCED_DEBUG_INFO("options.reducedDebugInfo", false, true),
        REALMS_NOTIFICATIONS("options.realmsNotifications", false, true);

        fun getTranslation(): String = key

        fun isFloat(): Boolean = float

        fun isBoolean(): Boolean = bool

        fun getValueMax(): Float = max

        /** A slider position (0..1) as the option's value, on its step. */
        fun denormalizeValue(value: Float): Float = snapToStepClamp(min + (max - min) * value.coerceIn(0f, 1f))

        /** A value moved onto the option's step and into its bounds. */
        fun snapToStepClamp(value: Float): Float {
            val snapped = if (step > 0f) step * Math.round(value / step) else value
            return snapped.coerceIn(min, max)
        }

        /** Hashed names of the calls above. */
        fun m_41044447(): String = getTranslation()
        fun m_50769757(): Boolean = isFloat()
        fun m_77391821(): Boolean = isBoolean()
        fun m_82024153(): Float = getValueMax()
        fun m_40677516(value: Float): Float = denormalizeValue(value)
        fun m_91477953(value: Float): Float = snapToStepClamp(value)

        companion object {
            /** Hashed names of the options. */
            val f_89654893: Option get() = SENSITIVITY
            val f_43739774: Option get() = INVERT_MOUSE
            val f_03048628: Option get() = FOV
            val f_54848965: Option get() = GAMMA
            val f_03132100: Option get() = RENDER_DISTANCE
            val f_94800606: Option get() = FRAMERATE_LIMIT
            val f_92105073: Option get() = MIPMAP_LEVELS
            val f_98876650: Option get() = GUI_SCALE
            val f_46053424: Option get() = PARTICLES
            val f_29288621: Option get() = AMBIENT_OCCLUSION
            val f_81383223: Option get() = RENDER_CLOUDS
            val f_51881161: Option get() = GRAPHICS
            val f_09661583: Option get() = CHAT_VISIBILITY
            val f_29585769: Option get() = CHAT_COLOR
            val f_83900333: Option get() = CHAT_LINKS
            val f_58437164: Option get() = CHAT_LINKS_PROMPT
            val f_41694255: Option get() = CHAT_OPACITY
            val f_55262087: Option get() = CHAT_SCALE
            val f_60600949: Option get() = CHAT_WIDTH
            val f_56804239: Option get() = CHAT_HEIGHT_FOCUSED
            val f_40247870: Option get() = CHAT_HEIGHT_UNFOCUSED
            val f_34252440: Option get() = REDUCED_DEBUG_INFO
            val f_76679732: Option get() = REALMS_NOTIFICATIONS
        }
    }

    /** 1.8.9's option values (hashed fields): language, unicode font, gui scale, particles, AO, clouds, graphics, chat visibility. */
    @JvmField var f_30640995 = "en_us"

    /** The selected language's code ([f_30640995] under its Mojang name). */
    var languageCode: String
        get() = f_30640995
        set(value) { f_30640995 = value }
    @JvmField var f_57743530 = false
    @JvmField var f_16434998 = 0
    @JvmField var f_02308280 = 0
    @JvmField var f_27112824 = 2
    @JvmField var f_03019041 = 2
    @JvmField var f_76039125 = true
    @JvmField var f_29432737 = net.minecraft.world.entity.player.ChatVisiblity.FULL
    private val legacyFloats = java.util.EnumMap<Option, Float>(Option::class.java)
    private val legacyToggles = java.util.EnumMap<Option, Boolean>(Option::class.java)
    private val modelParts = java.util.EnumSet.allOf(net.minecraft.world.entity.player.PlayerModelPart::class.java)

    /** A slider option's value; FOV, frame-rate limit and render distance are the shared settings. */
    fun getOptionFloatValue(option: Option): Float = when (option) {
        Option.FOV -> fov.get().toFloat()
        Option.FRAMERATE_LIMIT -> framerateLimit.toFloat()
        Option.RENDER_DISTANCE -> renderDistance.toFloat()
        else -> legacyFloats[option] ?: option.denormalizeValue(0.5f)
    }

    fun setOptionFloatValue(option: Option, value: Float) {
        when (option) {
            Option.FOV -> fov.set(value.toInt())
            Option.FRAMERATE_LIMIT -> framerateLimit = value.toInt()
            Option.RENDER_DISTANCE -> renderDistance = value.toInt()
            else -> legacyFloats[option] = value
        }
    }

    /** A toggle option's value (on until set, as most of them default). */
    fun getOptionOrdinalValue(option: Option): Boolean = legacyToggles[option] ?: (option != Option.INVERT_MOUSE && option != Option.REDUCED_DEBUG_INFO)

    /** Steps a toggle or choice option [steps] times forward, wrapping round. */
    fun setOptionValue(option: Option, steps: Int) {
        fun cycle(value: Int, size: Int) = (value + steps).mod(size)
        when (option) {
            Option.GUI_SCALE -> f_16434998 = cycle(f_16434998, 4)
            Option.PARTICLES -> f_02308280 = cycle(f_02308280, 3)
            Option.AMBIENT_OCCLUSION -> f_27112824 = cycle(f_27112824, 3)
            Option.RENDER_CLOUDS -> f_03019041 = cycle(f_03019041, 3)
            Option.GRAPHICS -> if (steps % 2 != 0) f_76039125 = !f_76039125
            Option.CHAT_VISIBILITY -> f_29432737 = net.minecraft.world.entity.player.ChatVisiblity.byId(cycle(f_29432737.getId(), 3))
            else -> if (option.isBoolean() && steps % 2 != 0) legacyToggles[option] = !getOptionOrdinalValue(option)
        }
    }

    fun getModelParts(): Set<net.minecraft.world.entity.player.PlayerModelPart> = modelParts

    fun isModelPartEnabled(part: net.minecraft.world.entity.player.PlayerModelPart): Boolean = part in modelParts

    fun setModelPart(part: net.minecraft.world.entity.player.PlayerModelPart, enabled: Boolean) = setModelPartEnabled(part, enabled)

    fun setModelPartEnabled(part: net.minecraft.world.entity.player.PlayerModelPart, enabled: Boolean) {
        if (enabled) modelParts += part else modelParts -= part
    }

    /** Hashed names of the legacy calls. */
    fun m_10524145(option: Option): Float = getOptionFloatValue(option)
    fun m_87206674(option: Option, value: Float) = setOptionFloatValue(option, value)
    fun m_61092634(option: Option): Boolean = getOptionOrdinalValue(option)
    fun m_71501666(option: Option, steps: Int) = setOptionValue(option, steps)
    fun m_18664673() = save()
    fun m_19614245(source: SoundSource): Float = getSoundSourceVolume(source)
    fun m_81604679(source: SoundSource, volume: Float) = setSoundSourceVolume(source, volume)
    fun m_04492500(): Set<net.minecraft.world.entity.player.PlayerModelPart> = getModelParts()
    fun m_65571846(part: net.minecraft.world.entity.player.PlayerModelPart, enabled: Boolean) = setModelPartEnabled(part, enabled)

    companion object {
        /** The slider's top, which means no limit. */
        const val UNLIMITED_FRAMERATE = 260

        /** Hashed name of [Option], reached as `C_76792751.C_92207510`. */
        val C_92207510: Option.Companion get() = Option

        /** Whether [binding]'s key is held; an unbound key never is. */
        @JvmStatic
        fun isKeyDown(binding: KeyMapping): Boolean = binding.getKeyCode() != 0 && binding.isDown()

        /** Legacy (hashed) name of [isKeyDown]. */
        @JvmStatic
        fun m_40094820(binding: KeyMapping): Boolean = isKeyDown(binding)
    }
}
