// Stand-in for the Iris shaders mod's entry class (an outside mod, not served): the loaded shader pack, the
// pipeline manager and the dimension Iris last rendered. Started when its fabric.mod.json names this class a
// `client` entrypoint, it loads the pack its config (`config/iris.properties`) names, `shaderPack` under the
// game folder's `shaderpacks/` (a folder or a zip), unless `enableShaders` is false: each program of its
// `shaders/` folder with the stages it has there (.vsh, .gsh, .tcs, .tes, .fsh), and the options its files declare
// (`#define NAME` on or commented out, `#define NAME value // [values]`) with the player's values from
// `shaderpacks/<pack>.txt`.
package net.irisshaders.iris

import java.nio.file.FileSystems
import java.nio.file.Files
import java.util.Optional
import java.util.Properties
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.irisshaders.iris.pipeline.PipelineManager
import net.irisshaders.iris.shaderpack.ShaderPack
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId
import net.irisshaders.iris.shaderpack.option.values.OptionValues
import net.irisshaders.iris.shaderpack.programs.ProgramSource

object Iris : ClientModInitializer {
    private val manager = PipelineManager()

    /** A declared option: commented out or not, its name, its value (none for an on/off one). */
    private val DEFINE = Regex("""^\s*(//)?\s*#define\s+(\w+)(?:\s+([^\s/]+))?""")

    @JvmStatic
    var loadedPack: ShaderPack? = null

    @JvmStatic
    var lastDimension: NamespacedId? = null

    @JvmStatic
    fun getCurrentPack(): Optional<ShaderPack> = Optional.ofNullable(loadedPack)

    @JvmStatic
    fun getPipelineManager(): PipelineManager = manager

    override fun onInitializeClient() {
        val loader = FabricLoader.getInstance()
        val file = loader.configDir.resolve("iris.properties")
        val config = Properties().apply { if (Files.exists(file)) Files.newBufferedReader(file).use(::load) }
        val name = config.getProperty("shaderPack") ?: return
        if (config.getProperty("enableShaders") == "false") return
        val pack = loader.gameDir.resolve("shaderpacks").resolve(name).takeIf(Files::exists) ?: return
        val shaders = (if (Files.isDirectory(pack)) pack else FileSystems.newFileSystem(pack).getPath("/")).resolve("shaders")
        val listed = Files.list(shaders).use { it.toList() }.filter(Files::isRegularFile)
        val booleans = HashMap<String, Boolean>()
        val strings = HashMap<String, String>()
        listed.flatMap { Files.readAllLines(it) }.forEach { line ->
            val (commented, option, value) = DEFINE.find(line)?.destructured ?: return@forEach
            if (value.isEmpty()) booleans.putIfAbsent(option, commented.isEmpty())
            else if (commented.isEmpty() && '[' in line) strings.putIfAbsent(option, value)
        }
        val chosen = Properties().apply { loader.gameDir.resolve("shaderpacks/$name.txt").takeIf(Files::exists)?.let { Files.newBufferedReader(it).use(::load) } }
        val values = OptionValues(OptionValues.OptionSet(booleans, strings), chosen.stringPropertyNames().associateWith(chosen::getProperty))
        val files = listed.groupBy { it.fileName.toString().substringBeforeLast('.') }
        loadedPack = ShaderPack(ShaderPack.ShaderPackOptions(values), files.mapNotNull { (program, stages) ->
            val stage = { kind: String -> stages.firstOrNull { it.fileName.toString().endsWith(".$kind") }?.let(Files::readString) }
            ProgramSource(program, stage("vsh"), stage("gsh"), stage("tcs"), stage("tes"), stage("fsh"))
                .takeIf { it.vertexSource != null || it.fragmentSource != null }
        })
    }
}
