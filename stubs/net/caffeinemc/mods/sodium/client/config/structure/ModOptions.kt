// Stand-in for Sodium (another mod, not served; the settings bridge reaches it by reflection only): one mod's
// entry in the video settings: its config id, name and pages.
package net.caffeinemc.mods.sodium.client.config.structure

class ModOptions(private val configId: String, private val name: String, private val pages: List<Page>) {
    fun configId(): String = configId

    fun name(): String = name

    fun pages(): List<Page> = pages
}
