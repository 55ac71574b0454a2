// Stand-in for Fabric's client launcher and the game's main (host program, not rebuilt). It reads
// every fabric.mod.json on the classpath, calls the preLaunch entrypoints, creates the stand-in
// Minecraft, calls the client entrypoints, fires OSL's keybind registration, opens the first
// screen and runs the client tick (20 a second) while a window shows the current screen and the
// notifications; the window goes fullscreen when the game toggles it, and closes when the game stops.
package net.fabricmc.loader.impl.launch.knot

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.delay
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.loader.api.FabricLoader
import net.fabricmc.loader.api.ModContainer
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint
import net.fabricmc.loader.api.metadata.ModMetadata
import net.fabricmc.loader.api.metadata.Person
import net.minecraft.client.Minecraft
import net.ornithemc.osl.keybinds.api.KeybindEvents
import org.melmevik.oneconfig.api.event.v1.EventManager
import org.melmevik.oneconfig.api.event.v1.events.ShutdownEvent
import org.melmevik.oneconfig.api.notifications.v1.Notifications

object KnotClient {
    const val MINECRAFT_VERSION = "1.21.10"
    const val TICK_MILLIS = 50L

    /** The mods' fabric.mod.json files, by mod id. */
    val mods = LinkedHashMap<String, JsonObject>()

    /** Everything before the first frame: loading, entrypoints, the first screen. */
    fun start(): Minecraft {
        val loader = FabricLoader.getInstance()
        loader.addMod(ModContainer(ModMetadata("minecraft", "Minecraft", MINECRAFT_VERSION)))
        val found = KnotClient::class.java.classLoader.getResources("fabric.mod.json")
        for (url in found) {
            val json = url.openStream().reader().use { JsonParser.parseReader(it).asJsonObject }
            val id = json["id"].asString
            mods[id] = json
            val people = { key: String -> json.getAsJsonArray(key)?.map { Person(if (it.isJsonObject) it.asJsonObject["name"].asString else it.asString) }.orEmpty() }
            val metadata = ModMetadata(id, json["name"]?.asString ?: id, json["version"].asString, people("authors"), people("contributors"), json["description"]?.asString.orEmpty())
            loader.addMod(ModContainer(metadata, listOf(origin(url))))
        }
        entrypoints<PreLaunchEntrypoint>("preLaunch").forEach { it.onPreLaunch() }
        val minecraft = Minecraft(net.minecraft.client.main.GameConfig())
        entrypoints<ClientModInitializer>("client").forEach { it.onInitializeClient() }
        KeybindEvents.REGISTER_KEYBINDS.invoker().run()
        minecraft.setScreen(null)
        return minecraft
    }

    /** The jar or folder a fabric.mod.json was found in. */
    private fun origin(url: java.net.URL): java.nio.file.Path =
        if (url.protocol == "jar") java.nio.file.Path.of(java.net.URI(url.path.substringBefore("!/")))
        else java.nio.file.Path.of(url.toURI()).parent

    private inline fun <reified T> entrypoints(name: String): List<T> =
        mods.values.flatMap { json ->
            json.getAsJsonObject("entrypoints")?.getAsJsonArray(name)?.map { entry ->
                val type = Class.forName(entry.asString)
                val instance = type.kotlin.objectInstance ?: type.getDeclaredConstructor().newInstance()
                instance as T
            } ?: emptyList()
        }

    @JvmStatic
    fun main(args: Array<String>) {
        val minecraft = start()
        application {
            var screen by remember { mutableStateOf(minecraft.screen) }
            val windowState = rememberWindowState(size = DpSize(minecraft.window.guiScaledWidth.dp, minecraft.window.guiScaledHeight.dp))
            LaunchedEffect(minecraft) {
                while (minecraft.isRunning()) {
                    minecraft.tick()
                    screen = minecraft.screen
                    windowState.placement = if (minecraft.window.isFullscreen) WindowPlacement.Fullscreen else WindowPlacement.Floating
                    delay(TICK_MILLIS)
                }
                // The game stopped itself (quit): the same shutdown as closing the window.
                EventManager.post(ShutdownEvent)
                exitApplication()
            }
            Window(
                // The game closes: OneConfig's shutdown event first, as the real client posts it on stop.
                onCloseRequest = { EventManager.post(ShutdownEvent); exitApplication() },
                title = "Minecraft $MINECRAFT_VERSION",
                state = windowState,
            ) {
                Box(Modifier.fillMaxSize()) {
                    key(screen) { screen?.HostContent() }
                    Notifications.Toasts(Modifier.align(Alignment.TopEnd))
                }
            }
        }
    }
}
