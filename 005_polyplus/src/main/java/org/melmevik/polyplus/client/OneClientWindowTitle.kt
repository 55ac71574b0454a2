/*
 * Builds a replacement window title that names the OneClient launcher version and the Minecraft
 * version. The game uses it in place of the vanilla title while the feature is enabled. apply is
 * the hook that receives the vanilla title, records it and returns whichever title should show.
 * refresh reads the config flag into the volatile field, then triggers the re-apply step so the
 * change takes effect.
 */
package org.melmevik.polyplus.client

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_310

object OneClientWindowTitle {
    private const val BRAND_PROPERTY = "minecraft.launcher.brand"
    private const val VERSION_PROPERTY = "minecraft.launcher.version"
    private const val BRAND = "OneClient"

    /**
     * Built once, on first use. If building throws, this stays null for the rest of the session
     * and apply falls back to the vanilla title.
     */
    private val title by lazy { runCatching { build() }.getOrNull() }

    @Volatile private var enabled: Boolean = true
    private var vanillaTitle: String? = null

    @JvmStatic
    fun apply(vanilla: String): String {
        vanillaTitle = vanilla
        return if (enabled) title ?: vanilla else vanilla
    }

    fun refresh() {
        enabled = PolyPlusConfig.getOneClientWindowTitle()
        // Re-applies the window title once the game window exists
        runCatching {
            class_310.method_1551()
                ?.takeIf { it.method_22683() != null }
                ?.method_24288()
        }
    }

    private fun build(): String {
        val client =
            launcherVersion()
                ?.let { "$BRAND $it" }
                ?: BRAND
        val minecraft =
            FabricLoader.getInstance()
                .getModContainer("minecraft")
                .map { it.metadata.version.friendlyString }
                .orElse("")
        return if (minecraft.isBlank()) client else "$client - Minecraft $minecraft"
    }

    private fun launcherVersion(): String? {
        // The launcher version is used only when the brand property equals OneClient, ignoring
        // case. Otherwise build uses the bare brand.
        if (!System.getProperty(BRAND_PROPERTY)?.trim().equals(BRAND, ignoreCase = true)) return null
        val version = System.getProperty(VERSION_PROPERTY)?.trim() ?: return null
        // A blank version or one starting with $ yields null, so the title again shows just the
        // brand.
        return version.takeIf { it.isNotEmpty() && !it.startsWith("$") }
    }
}
