// Stand-in for Minecraft's options (host class, not rebuilt; options.txt is not read or written
// here): the frame-rate limit, the narrator and other settings, sound volumes, the key mappings mods
// register, and whether a key binding is held.
package net.minecraft.client

import java.io.File
import net.minecraft.sounds.SoundSource

class Options(minecraft: Minecraft?, gameDir: File?) {
    var framerateLimit = 120

    /** Ids of the selected resource packs, bottom first. */
    @JvmField
    var resourcePacks: MutableList<String> = ArrayList()

    /** Takes the repository's selection as the resource pack list. */
    fun updateResourcePacks(repository: net.minecraft.server.packs.repository.PackRepository) {
        resourcePacks = ArrayList(repository.getSelectedIds())
    }

    @JvmField
    var keyMappings: Array<KeyMapping> = emptyArray()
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
    var onboardAccessibility = true
    private var useNativeTransport = true
    /** The render distance setting, in chunks. */
    var renderDistance = 12
    /** The "hide server address" setting (streamer mode). */
    @JvmField
    var hideServerAddress = false
    private val soundVolumes = java.util.EnumMap<SoundSource, Float>(SoundSource::class.java)

    /** The render distance in chunks (a server's view distance does not lower it here). */
    fun getEffectiveRenderDistance(): Int = renderDistance

    /** Intermediary name of [getEffectiveRenderDistance]. */
    fun method_38521(): Int = getEffectiveRenderDistance()

    fun narrator(): OptionInstance<NarratorStatus> = narrator

    fun fov(): OptionInstance<Int> = fov

    fun screenEffectScale(): OptionInstance<Double> = screenEffectScale

    fun useNativeTransport(): Boolean = useNativeTransport

    fun onboardingAccessibilityFinished() {
        onboardAccessibility = false
        save()
    }

    /** Keeps the options (for this run: options.txt is not written here). */
    fun save() {}

    /** The volume [source] plays at: its own times the master volume (the master's own is its own). */
    fun getFinalSoundSourceVolume(source: SoundSource): Float =
        if (source == SoundSource.MASTER) getSoundSourceVolume(source) else getSoundSourceVolume(source) * getSoundSourceVolume(SoundSource.MASTER)

    fun getSoundSourceVolume(source: SoundSource): Float = soundVolumes[source] ?: 1f

    fun setSoundSourceVolume(source: SoundSource, volume: Float) {
        soundVolumes[source] = volume
    }

    companion object {
        /** The slider's top, which means no limit. */
        const val UNLIMITED_FRAMERATE = 260

        /** Whether [binding]'s key is held; an unbound key never is. */
        @JvmStatic
        fun isKeyDown(binding: KeyMapping): Boolean = binding.getKeyCode() != 0 && binding.isDown()

        /** Legacy (hashed) name of [isKeyDown]. */
        @JvmStatic
        fun m_40094820(binding: KeyMapping): Boolean = isKeyDown(binding)
    }
}
