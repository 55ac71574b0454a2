package org.melmevik.polyplus.client

import net.fabricmc.loader.api.FabricLoader
import org.melmevik.polyplus.privacy.LauncherEnvironment

/**
 * Branded game-window title.
 *
 * Appends the running Minecraft version, e.g. "OneClient 1.12.0-beta1 - Minecraft 1.8.9".
 * On any other launcher this is a no-op and the vanilla title passes through.
 */
object OneClientWindowTitle {

    /**
     * Used both as the shown brand and as the expected launcher brand value, compared ignoring
     * case and surrounding spaces.
     */
    private const val BRAND = "OneClient"

    private const val BRAND_PROPERTY = "minecraft.launcher.brand"
    private const val VERSION_PROPERTY = "minecraft.launcher.version"

    // Computed once on first use. null means "not OneClient" so apply() stays a no-op.
    private val title: String? by lazy {
        // A failed lookup must leave the vanilla title intact.
        runCatching { if (LauncherEnvironment.isOneClient()) build() else null }.getOrNull()
    }

    /** Returns the OneClient title, or [vanilla] when this isn't a OneClient launch. */
    @JvmStatic
    fun apply(vanilla: String): String = title ?: vanilla

    /**
     * Only called when the environment is OneClient; any exception it throws leaves the title
     * null.
     */
    private fun build(): String {
        val launcherVersion = launcherVersion()
        // Without a usable launcher version the title starts with the bare brand, e.g. "OneClient
        // - Minecraft 1.8.9".
        val brand = if (launcherVersion != null) "$BRAND $launcherVersion" else BRAND
        // A missing minecraft mod container gives an empty string, which drops the Minecraft
        // suffix below.
        val minecraft = FabricLoader.getInstance().getModContainer("minecraft")
            .map { it.metadata.version.friendlyString }.orElse("")
        return if (minecraft.isBlank()) brand else "$brand - Minecraft $minecraft"
    }

    /**
     * The launcher version property, or null when the launcher brand isn't OneClient or the
     * version is empty or an unexpanded placeholder.
     */
    private fun launcherVersion(): String? {
        // Only read the version when the launcher brand is OneClient.
        if (!System.getProperty(BRAND_PROPERTY)?.trim().equals(BRAND, ignoreCase = true)) return null
        // An unset or unexpanded placeholder means there's no real version to show.
        return System.getProperty(VERSION_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("\$") }
    }
}
