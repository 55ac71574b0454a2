// Stand-in for Minecraft's pack screen (host class, not rebuilt): the selection model over a
// repository, the pack folder it shows, its reload countdown, and copying dropped pack files into
// the folder. Leaving the screen (its Done button) commits the selection to the output. It implements
// PackSelectionScreenAccessor, as the game's class does once the mixin config's accessors are applied.
package net.minecraft.client.gui.screens.packs

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.function.Consumer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.server.packs.repository.PackRepository

class PackSelectionScreen(repository: PackRepository, output: Consumer<PackRepository>, private val packDir: Path, title: Component) :
    Screen(title), org.melmevik.polyplus.mixin.client.access.PackSelectionScreenAccessor {
    private val model = PackSelectionModel({ }, repository, output)
    private var ticksToReload = 0L

    override fun `polyplus$model`(): PackSelectionModel = model
    override fun `polyplus$packDir`(): Path = packDir
    override fun `polyplus$ticksToReload`(): Long = ticksToReload
    override fun `polyplus$setTicksToReload`(ticks: Long) { ticksToReload = ticks }
    override fun `polyplus$closeWatcher`() = closeWatcher()

    override fun init() {
        addRenderableWidget(Button.builder(Component.translatable("gui.done")) { onClose() }.bounds(width / 2 + 4, height - 48, 150, 20).build())
    }

    override fun tick() {
        if (ticksToReload > 0 && --ticksToReload == 0L) model.findNewPacks()
    }

    /** Commits the selection to the output, which opens the next screen. */
    override fun onClose() {
        model.commit()
        closeWatcher()
    }

    /** The stand-in watches no folder: the pack screen rescans on its own. */
    private fun closeWatcher() {}

    companion object {
        /** Copies [packFiles] (files or folders) into [targetDirectory]; existing names are replaced. */
        @JvmStatic
        private fun copyPacks(minecraft: Minecraft, packFiles: List<Path>, targetDirectory: Path) {
            for (file in packFiles) {
                val target = targetDirectory.resolve(file.fileName.toString())
                runCatching {
                    Files.walk(file).use { paths ->
                        paths.forEach { path ->
                            val to = target.resolve(file.relativize(path).toString())
                            if (Files.isDirectory(path)) Files.createDirectories(to)
                            else Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING)
                        }
                    }
                }
            }
        }
    }
}
