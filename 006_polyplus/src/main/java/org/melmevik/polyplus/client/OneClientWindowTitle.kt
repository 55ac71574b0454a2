package org.melmevik.polyplus.client

import androidx.compose.runtime.internal.StabilityInferred
import net.fabricmc.loader.api.FabricLoader
import org.melmevik.polyplus.privacy.LauncherEnvironment

/**
 * Window title used when the game runs under OneClient.
 */
@StabilityInferred(parameters = 1)
object OneClientWindowTitle {

    /** The brand the game window is presented as. */
    private const val BRAND: String = "Gala Client"

    /** JVM system properties carrying the launcher's brand and version. */
    private const val BRAND_PROPERTY: String = "minecraft.launcher.brand"
    private const val VERSION_PROPERTY: String = "minecraft.launcher.version"

    /** `null` when the window title should be left untouched. */
    private val title: String? by lazy {
        // A failure while detecting the launcher or building the title yields null, so the vanilla
        // title is kept. Being lazy, the title is worked out once, on the first apply call.
        runCatching {
            if (LauncherEnvironment.isOneClient()) build() else null
        }.getOrNull()
    }

    /**
     * Lets Java callers call apply statically without going through INSTANCE.
     */
    @JvmStatic
    fun apply(vanilla: String): String = title ?: vanilla

    /**
     * `Gala Client <version> - Minecraft <mc-version>`, or `Gala Client - Minecraft <mc-version>`
     * when no launcher version is available; the Minecraft part is left out
     * when the Minecraft version cannot be read.
     */
    private fun build(): String {
        val version = launcherVersion()
        val brand = if (version != null) "$BRAND $version" else BRAND

        val minecraft = FabricLoader.getInstance()
            .getModContainer("minecraft")
            .map { it.metadata.version.friendlyString }
            .orElse("")

        return if (minecraft.isBlank()) brand else "$brand - Minecraft $minecraft"
    }

    /** Launcher version from the system properties, if the launcher brand matches. */
    private fun launcherVersion(): String? {
        val brand = System.getProperty(BRAND_PROPERTY)?.trim() ?: return null
        // Any other or absent brand still gets the plain branded title. Only the version is left
        // out.
        if (!brand.equals("Gala Client", ignoreCase = true) &&
            !brand.equals("Gala Client (Dev)", ignoreCase = true) &&
            !brand.equals("OneClient", ignoreCase = true)
        ) return null

        // A value that is only whitespace trims to empty and is dropped.
        return System.getProperty(VERSION_PROPERTY)
            ?.trim()
            ?.takeIf { it.isNotEmpty() && !it.startsWith("$") } // skip unsubstituted placeholders
    }
}
