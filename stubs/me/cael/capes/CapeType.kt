// Stand-in for the Capes mod's cape sources (another mod, not served): each by the name Capes shows.
package me.cael.capes

enum class CapeType(val stylized: String) {
    MINECRAFT("Minecraft"),
    OPTIFINE("OptiFine"),
}
