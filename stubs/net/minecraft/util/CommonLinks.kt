// Stand-in for Minecraft's list of web links (host class, not rebuilt): the Realms renewal page and
// the accessibility guide.
package net.minecraft.util

import java.util.UUID

object CommonLinks {
    /** Minecraft's accessibility guide. */
    @JvmField
    val ACCESSIBILITY_HELP: java.net.URI = java.net.URI.create("https://aka.ms/MinecraftJavaAccessibility")

    /** The page that extends the realm with [subscriptionId] for [profileId]; [trial] marks an expired trial. */
    @JvmStatic
    fun extendRealms(subscriptionId: String?, profileId: UUID?, trial: Boolean): String =
        "https://aka.ms/ExtendJavaRealms?subscriptionId=$subscriptionId&profileId=$profileId&ref=" + if (trial) "expiredTrial" else "expiredRealm"

    /** Intermediary name of [extendRealms]. */
    @JvmStatic
    fun method_49720(subscriptionId: String?, profileId: UUID?, trial: Boolean): String = extendRealms(subscriptionId, profileId, trial)
}
