// Stand-in for Minecraft's world list screen (host class, not rebuilt): the saved worlds, a row each
// (its name and mode; a click selects it), and the vanilla buttons, laid out as the game does: Play Selected World opens
// the world, Create New World the new-world screen, Edit the world's edit screen, Delete asks first,
// Re-Create opens the new-world screen filled in from the world, Back returns to the screen it was
// opened over. The world's buttons act on the selected world and are greyed without one.
package net.minecraft.client.gui.screens.worldselection

import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.ConfirmScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.CommonComponents
import net.minecraft.network.chat.Component
import net.minecraft.world.level.storage.LevelResource
import net.minecraft.world.level.storage.LevelSummary

open class SelectWorldScreen(private val lastScreen: Screen?) : Screen(Component.translatable("selectWorld.title")) {
    private var selected: String? = null

    override fun init() {
        val source = client.levelSource
        val worlds = source.loadLevelSummaries(source.findLevelCandidates()).join().sorted()
        val world = worlds.firstOrNull { it.levelId == selected }
        // The list's rows, 36 high from y = 48, as many as fit above the buttons.
        worlds.take(((height - 112) / ROW).coerceAtLeast(0)).forEachIndexed { i, row ->
            val label = (if (row === world) "▶ " else "") + "${row.levelName} · ${row.info.string}"
            addRenderableWidget(Button.builder(Component.literal(label)) { selected = row.levelId; rebuildWidgets() }
                .bounds(width / 2 - 110, 48 + i * ROW, 220, ROW - 4).build())
        }
        fun button(label: Component, x: Int, y: Int, w: Int, active: Boolean, press: () -> Unit) =
            addRenderableWidget(Button.builder(label) { press() }.bounds(x, y, w, 20).build()).also { it.active = active }
        val back = Runnable { client.setScreen(this) }
        button(LevelSummary.PLAY_WORLD, width / 2 - 154, height - 52, 150, world?.primaryActionActive() == true) {
            client.createWorldOpenFlows().openWorld(world!!.levelId, back)
        }
        button(Component.translatable("selectWorld.create"), width / 2 + 4, height - 52, 150, true) { CreateWorldScreen.openFresh(client, back) }
        button(Component.translatable("selectWorld.edit"), width / 2 - 154, height - 28, 72, world?.canEdit() == true) {
            val access = source.validateAndCreateAccess(world!!.levelId)
            client.setScreen(EditWorldScreen.create(client, access) { access.safeClose(); back.run() })
        }
        button(Component.translatable("selectWorld.delete"), width / 2 - 76, height - 28, 72, world?.canDelete() == true) {
            client.setScreen(ConfirmScreen({ agreed ->
                if (agreed) {
                    source.createAccess(world!!.levelId).use { it.deleteLevel() }
                    selected = null
                }
                back.run()
            }, Component.translatable("selectWorld.deleteQuestion"), Component.translatable("selectWorld.deleteWarning", world!!.levelName),
                Component.translatable("selectWorld.deleteButton"), CommonComponents.GUI_CANCEL))
        }
        button(Component.translatable("selectWorld.recreate"), width / 2 + 4, height - 28, 72, world?.canRecreate() == true) {
            source.validateAndCreateAccess(world!!.levelId).use { access ->
                val (settings, context) = client.createWorldOpenFlows().recreateWorldData(access)
                val dataPacks = CreateWorldScreen.createTempDataPackDirFromExistingWorld(access.getLevelPath(LevelResource.DATAPACK_DIR), client)
                client.setScreen(CreateWorldScreen.createFromExisting(client, back, settings, context, dataPacks))
            }
        }
        button(CommonComponents.GUI_BACK, width / 2 + 82, height - 28, 72, true) { onClose() }
    }

    override fun onClose() {
        minecraft?.setScreen(lastScreen)
    }

    private companion object {
        /** A row's height in the list. */
        const val ROW = 36
    }
}
