// Stand-in for Minecraft's new-world screen (host class, not rebuilt): the form state over a
// creation context; "create" starts the world on the integrated server, the data pack button opens
// the pack screen over the world's data pack folder, and leaving runs the screen's return action.
package net.minecraft.client.gui.screens.worldselection

import java.nio.file.Files
import java.nio.file.Path
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.packs.PackSelectionScreen
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.PackType
import net.minecraft.server.packs.repository.FolderRepositorySource
import net.minecraft.server.packs.repository.PackRepository
import net.minecraft.server.packs.repository.PackSource
import net.minecraft.world.level.DataPackConfig
import net.minecraft.world.level.GameType
import net.minecraft.world.level.LevelSettings
import net.minecraft.world.level.WorldDataConfiguration
import net.minecraft.world.level.levelgen.WorldOptions
import org.melmevik.polyplus.mixin.client.access.WorldCreateScreenAccessor

class CreateWorldScreen private constructor(
    private val game: Minecraft,
    private val onClose: Runnable,
    context: WorldCreationContext,
    private var dataPackDir: Path?,
    private val recreated: Boolean,
) : Screen(Component.translatable("selectWorld.create")), WorldCreateScreenAccessor {
    // In the game Mixin merges WorldCreateScreenAccessor into the screen; the stand-in launcher applies
    // no mixins, so the stand-in answers the accessor's members itself.
    override fun polyplusRecreated(): Boolean = recreated

    override fun polyplusOnCreate() = onCreate()

    override fun polyplusOpenDataPacks(config: WorldDataConfiguration) = openDataPackSelectionScreen(config)

    override fun polyplusOpenExperiments(config: WorldDataConfiguration) = openExperimentsScreen(config)

    val uiState = WorldCreationUiState(game.levelSource.getBaseDir(), context)

    /** Intermediary name of the [uiState] getter. */
    fun method_48657(): WorldCreationUiState = uiState

    fun popScreen() = onClose.run()

    override fun onClose() = popScreen()

    /** Starts the world in its folder, with the typed seed (or a new one), its customised superflat layers, game mode, hardcore and commands. */
    private fun onCreate() {
        val seed = WorldOptions.parseSeed(uiState.seed).orElse(WorldOptions.randomSeed())
        val mode = when (uiState.gameMode) {
            WorldCreationUiState.SelectedGameMode.CREATIVE -> GameType.CREATIVE
            WorldCreationUiState.SelectedGameMode.DEBUG -> GameType.SPECTATOR
            else -> GameType.SURVIVAL
        }
        val settings = LevelSettings(seed, uiState.settings.flatSettings(), mode, uiState.isHardcore, uiState.isAllowCommands)
        game.launchIntegratedServer(uiState.targetFolder, uiState.name, settings)
        game.setScreen(null)
    }

    /** The pack screen over the world's data pack folder; its selection becomes the world's data packs. */
    private fun openDataPackSelectionScreen(config: WorldDataConfiguration) {
        val dir = dataPackDir ?: Files.createTempDirectory("mcworld-").also { dataPackDir = it }
        val repository = PackRepository(FolderRepositorySource(dir, PackType.SERVER_DATA, PackSource.WORLD, game.directoryValidator()))
        repository.reload()
        repository.setSelected(config.dataPacks().enabled)
        game.setScreen(PackSelectionScreen(repository, { packs ->
            val enabled = packs.getSelectedIds()
            val disabled = packs.getAvailableIds().filter { it !in enabled }
            uiState.settings = uiState.settings.withDataConfiguration(WorldDataConfiguration(DataPackConfig(enabled, disabled), config.enabledFeatures()))
            game.setScreen(this)
        }, dir, Component.translatable("dataPack.title")))
    }

    /** The stand-in offers no experimental features, so there is nothing to choose. */
    private fun openExperimentsScreen(config: WorldDataConfiguration) {}

    companion object {
        @JvmStatic
        fun openFresh(minecraft: Minecraft, onClose: Runnable) {
            val context = WorldCreationContext(WorldOptions(WorldOptions.randomSeed(), true, false), WorldDataConfiguration.DEFAULT)
            minecraft.setScreen(CreateWorldScreen(minecraft, onClose, context, null, false))
        }

        /** The creator filled in from an existing world, to make a new world like it. */
        @JvmStatic
        fun createFromExisting(minecraft: Minecraft, onClose: Runnable, settings: LevelSettings, context: WorldCreationContext, dataPackDir: Path?): CreateWorldScreen =
            CreateWorldScreen(minecraft, onClose, context, dataPackDir, true).also {
                it.uiState.seed = settings.seed.toString()
                it.uiState.setGenerateStructures(context.options().generateStructures())
                it.uiState.setBonusChest(context.options().generateBonusChest())
            }

        /** Copies the world's datapacks folder to a temporary one for the creator; null when it has none. */
        @JvmStatic
        fun createTempDataPackDirFromExistingWorld(datapackDir: Path, minecraft: Minecraft): Path? {
            if (!Files.isDirectory(datapackDir)) return null
            val temp = Files.createTempDirectory("mcworld-")
            Files.walk(datapackDir).use { paths ->
                paths.forEach { path ->
                    val to = temp.resolve(datapackDir.relativize(path).toString())
                    if (Files.isDirectory(path)) Files.createDirectories(to) else Files.copy(path, to)
                }
            }
            return temp
        }
    }
}
