/*
 * Lists the cape providers, each with an id used in saved config strings and a display name. of()
 * maps an id back to its entry and returns null for a null or unknown id.
 */
package org.melmevik.polyplus.client.cosmetics.capes

/** Adding a provider is a single enum entry here plus one entry in [CapeSources] */
@Suppress("unused")
enum class CapeProvider(val id: String, val displayName: String) {
    /** Our own cloak. */
    POLYPLUS("polyplus", "PolyPlus"),

    /** The vanilla cape. */
    MOJANG("mojang", "Minecraft"),
    OPTIFINE("optifine", "OptiFine"),
    MINECRAFT_CAPES("minecraftcapes", "MinecraftCapes"),
    COSMETICA("cosmetica", "Cosmetica"),
    WYNNTILS("wynntils", "Wynntils"),
    /** Other cape mods. */
    OTHER("other", "Other cape mods"),
    ;

    companion object {
        fun of(id: String?): CapeProvider? = entries.firstOrNull { it.id == id }
    }
}
