package org.melmevik.polyplus.privacy

/** What the launcher that started the game says about itself through its JVM properties. */
object LauncherEnvironment {
    private const val BRAND_PROPERTY = "minecraft.launcher.brand"

    /** Whether the game was started by the OneClient launcher. */
    @JvmStatic
    fun isOneClient(): Boolean = System.getProperty(BRAND_PROPERTY)?.trim().equals("OneClient", ignoreCase = true)
}
