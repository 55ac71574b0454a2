package org.melmevik.polyplus.client.lobby

import com.mojang.blaze3d.systems.RenderSystem
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.class_10142
import net.minecraft.class_10149
import net.minecraft.class_10156
import net.minecraft.class_290
import net.minecraft.class_293
import net.minecraft.class_2960
import net.minecraft.class_310

object LobbyPipelines {
    /**
     * Set while a preview is being drawn. [shader] then swaps in the lobby's
     * entity program even when the lobby terrain is not active.
     */
    @Volatile
    public var previewing: Boolean = false

    /**
     * Programs that failed to compile, kept out of rotation.
     */
    private val failed: ConcurrentHashMap.KeySetView<class_10156, Boolean> = ConcurrentHashMap.newKeySet()

    private val solid = program("lobby_solid", class_290.field_1590)
    private val cutoutMipped = program("lobby_cutout_mipped", class_290.field_1590)
    private val cutout = program("lobby_cutout", class_290.field_1590)
    private val translucent = program("lobby_translucent", class_290.field_1590)
    private val tripwire = program("lobby_tripwire", class_290.field_1590)
    private val lightmap = program("lobby_lightmap", class_290.field_29336)
    private val entity = program("lobby_entity", class_290.field_1580)
    private val hologram = program("lobby_hologram", class_290.field_1580)

    /**
     * True when [program] is one of the lobby's own programs.
     */
    @JvmStatic
    public fun ownsProgram(program: class_10156): Boolean =
        program.comp_3113().method_12836() == "polyplus"

    /**
     * True unless [program] failed to compile. Off the render thread the
     * shader manager cannot be asked, so the program is reported usable.
     * On the render thread looking the program up forces its compile; a
     * failure is logged once and the program is excluded from then on.
     */
    private fun usable(program: class_10156): Boolean {
        // Checked before the thread test, so an excluded program stays excluded off the render
        // thread too.
        if (program in failed) return false
        if (!RenderSystem.isOnRenderThread()) return true
        // Any exception from the lookup, or a null result, counts as a failed compile; the
        // exception, if any, goes into the warning.
        val built = runCatching { class_310.method_1551().method_62887().method_62947(program) != null }
        if (built.getOrDefault(false)) return true
        // add returns false when the program is already present, so the warning is written once
        // even if several calls fail.
        if (failed.add(program)) {
            LOBBY_LOGGER.warn(
                "Lobby shader {} failed to compile, falling back to vanilla rendering for it",
                program.comp_3113(), built.exceptionOrNull(),
            )
        }
        return false
    }

    /** [lobby] while it compiled, its vanilla [original] once it did not. */
    private fun pick(lobby: class_10156, original: class_10156?): class_10156? =
        if (usable(lobby)) lobby else original

    /**
     * Every id sits under the "polyplus" namespace, which is what ownsProgram tests for.
     */
    private fun program(name: String, format: class_293): class_10156 =
        class_10156(class_2960.method_60655("polyplus", "core/$name"), format, class_10149.field_53930)

    /**
     * Checks the lobby's terrain programs, forcing their compile.
     * Short-circuits on the first failure - [usable] already logged it and
     * that program is excluded for good.
     */
    public fun compiled(): Boolean =
        arrayOf(solid, cutoutMipped, cutout, translucent, tripwire)
            .all(::usable)

    /**
     * While a hologram draws, enables default blending, disables culling
     * and turns depth writes on.
     */
    @JvmStatic
    public fun hologramState() {
        // Leaves render state untouched outside hologram draws.
        if (!LobbyHologram.drawing) return
        RenderSystem.enableBlend()
        RenderSystem.defaultBlendFunc()
        RenderSystem.disableCull()
        RenderSystem.depthMask(true)
    }

    /**
     * Swaps a vanilla program for the lobby's counterpart where one applies;
     * anything else is returned unchanged.
     */
    @JvmStatic
    public fun shader(original: class_10156?): class_10156? {
        // Entity-format draws during a hologram use the hologram program.
        if (LobbyHologram.drawing && original?.comp_3114() === class_290.field_1580) {
            // Checked before the entity swap, so hologram draws never get the lobby entity
            // program.
            return pick(hologram, original)
        }

        val lobby = LobbyScene.terrainActive()

        if (original === class_10142.field_53889 && (lobby || previewing))
            return pick(entity, original)

        // Everything from here on swaps the room's terrain, which only
        // applies while the lobby is active.
        if (!lobby) return original

        // Matches by identity, so only the exact vanilla instances are swapped.
        val swapped = when {
            original === class_10142.field_53881 -> solid
            original === class_10142.field_53882 -> cutoutMipped
            original === class_10142.field_53883 -> cutout
            original === class_10142.field_53884 -> translucent
            original === class_10142.field_53860 -> tripwire
            // The lightmap is replaced only in the overworld realm; other realms keep the vanilla
            // lightmap.
            original === class_10142.field_53873 ->
                if (LobbySky.mood.realm == LobbyRealm.OVERWORLD) lightmap else return original
            else -> return original
        }
        // Falls back to the vanilla program once the lobby one has failed to compile.
        return pick(swapped, original)
    }
}
